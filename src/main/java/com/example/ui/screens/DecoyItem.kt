/*
 * Immutable listing record; isCritical defaults to false when omitted.
 */
package com.example.ui.screens

data class DecoyItem(
    val id: String,
    val title: String,
    val location: String,
    val stock: String,
    val status: String,
    val isCritical: Boolean = false
)
