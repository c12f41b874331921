package com.example.data.network

/** Resultado tipado de la comprobación de licencia. */
sealed class LicenseCheck {
    /** Licencia vigente. */
    object Licensed : LicenseCheck()

    /** Licencia revocada o suspendida; [mensaje] explica el motivo. */
    data class Suspended(val mensaje: String) : LicenseCheck()

    /** No se pudo determinar el estado de la licencia. */
    object NetworkError : LicenseCheck()
}
