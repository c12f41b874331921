/*
 * Holds the jam-buffer dialog's transmit-button content and close icon as top-level composable
 * lambdas, created once and shared by every caller. The transmit content is a RowScope lambda for
 * a button's row, while the close icon has no receiver and can sit in an icon-button slot.
 */
package com.example.ui.dialogs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.TacticalTextMuted

/**
 * Contenidos composables reutilizados por JamBufferDialog.kt.
 */

internal val jamBufferTransmitButtonContent: @Composable RowScope.() -> Unit = {
                    Icon(
                        Icons.Default.CloudUpload,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp)
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        "TRANSMITIR",
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

/**
 * It is tinted TacticalTextMuted and labelled "Cerrar" for accessibility. It matches the close
 * icons of the other dialogs except for its variable name.
 */
internal val jamBufferCloseIcon: @Composable () -> Unit = {
            Icon(
                Icons.Default.Close,
                contentDescription = "Cerrar",
                tint = TacticalTextMuted
            )
        }
