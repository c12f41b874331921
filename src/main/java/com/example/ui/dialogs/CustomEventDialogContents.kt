/*
 * Defines the custom-event dialog's two field labels, its close icon and its send-button content
 * as top-level composable lambdas, so every caller passes the same instance. The labels and the
 * icon share the TacticalTextMuted color. Only the send content takes a RowScope receiver, which
 * lays its children out in a button's row.
 */
package com.example.ui.dialogs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.TacticalTextMuted

/**
 * Contenidos composables reutilizados por CustomEventDialog.kt.
 */

internal val customEventDescriptionLabel: @Composable () -> Unit = {
                Text(
                    "DESCRIPCIÓN DEL EVENTO",
                    color = TacticalTextMuted,
                    fontSize = 11.sp
                )
            }

/**
 * The example codes are display text only, and nothing here checks what the user types.
 */
internal val customEventCodeLabel: @Composable () -> Unit = {
                Text(
                    "CÓDIGO TÁCTICO (EJ: Z-88, ESC-01)",
                    color = TacticalTextMuted,
                    fontSize = 11.sp
                )
            }

/**
 * Unlike the send icon, this icon carries a contentDescription, so screen readers have text for
 * the close control.
 */
internal val customEventCloseIcon: @Composable () -> Unit = {
                Icon(
                    Icons.Default.Close,
                    contentDescription = "Cerrar",
                    tint = TacticalTextMuted
                )
            }

/**
 * The row holds a 16.dp icon, an 8.dp gap and then bold text. The icon's description is null
 * because the text beside it already names the action.
 */
internal val customEventSendButtonContent: @Composable RowScope.() -> Unit = {
                Icon(Icons.Default.Send, contentDescription = null, modifier = Modifier.size(16.dp))
                Spacer(modifier = Modifier.width(8.dp))
                Text("TRANSMITIR REPORTE AHORA", fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
