package com.example.ui.dialogs

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.example.ui.theme.TacticalTextMuted

/**
 * Contenidos composables reutilizados por PreFlightCheckDialog.kt.
 */

internal val preFlightCloseIcon: @Composable () -> Unit = {
            Icon(
                Icons.Default.Close,
                contentDescription = "Cerrar",
                tint = TacticalTextMuted
            )
        }
