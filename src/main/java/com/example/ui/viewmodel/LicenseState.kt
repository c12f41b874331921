/*
 * Immutable license status: a suspension flag and message, defaulting to unsuspended.
 */
package com.example.ui.viewmodel

data class LicenseState(
    val suspended: Boolean = false,
    val mensaje: String = ""
)
