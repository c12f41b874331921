package com.example.data.network

/**
 * Acuse de recibo del servidor: el código HTTP y el estado que respondió.
 */
data class ServerAck(
    val httpCode: Int,
    val status: String,
)
