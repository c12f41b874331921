/*
 * Immutable value holding one checklist entry's id, two text lines and vector icon.
 */
package com.example.ui.dialogs

import androidx.compose.ui.graphics.vector.ImageVector

data class ConvoyCheckItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val icon: ImageVector
)
