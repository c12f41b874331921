/*
 * Supplies the tactical-map dialog's two button contents and its close icon as top-level
 * composable lambdas. The transmit and refresh contents both follow an icon, 6.dp spacer and text
 * pattern with RowScope receivers, so they drop into a button's row. Only the transmit label is
 * bold, which visually separates the main action from the secondary one.
 */
package com.example.ui.dialogs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.TacticalTextMuted

/**
 * Contenidos composables reutilizados por TacticalMapDialog.kt.
 */

internal val tacticalMapTransmitButtonContent: @Composable RowScope.() -> Unit = {
                    Icon(
                        Icons.Default.Navigation,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp)
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        "TRANSMITIR C-30",
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

/**
 * It uses the same 16.dp icon and 6.dp spacing as the transmit content but without bold text. A
 * null contentDescription leaves "REFRESCAR" as the only spoken label.
 */
internal val tacticalMapRefreshButtonContent: @Composable RowScope.() -> Unit = {
                    Icon(
                        Icons.Default.GpsFixed,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp)
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text("REFRESCAR", fontSize = 11.sp)
                }

/**
 * It has no receiver, so it fits an icon-button content slot, and it gives screen readers "Cerrar"
 * as its description.
 */
internal val tacticalMapCloseIcon: @Composable () -> Unit = {
            Icon(
                Icons.Default.Close,
                contentDescription = "Cerrar",
                tint = TacticalTextMuted
            )
        }
