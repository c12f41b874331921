package com.example.data.network

/** Resultado de la activación. [Ok] trae credenciales; [Error] trae mensaje legible. */
sealed class Activacion {
    /**
     * Equality compares all four fields.
     */
    data class Ok(
        val licenseKey: String,
        val objetivo: String,
        val guardia: String,
        val nombreEmpresa: String,
    ) : Activacion()

    /**
     * Carries only the message, never credentials.
     */
    data class Error(val mensaje: String) : Activacion()
}
