package com.example.data.repository

/** Recuento de un flush: paquetes transmitidos y fallidos. */
data class FlushResult(val transmittedCount: Int, val failedCount: Int)
