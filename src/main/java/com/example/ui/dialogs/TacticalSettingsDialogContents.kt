/*
 * Provides the settings dialog's field labels, hints, close icon and two button contents as
 * top-level composable lambdas. Labels use 11.sp and hints use 10.sp, both in TacticalTextMuted,
 * which sets hints visually below the labels they follow. The two RowScope lambdas fill button
 * rows at 12.sp bold, slightly larger than the field text.
 */
package com.example.ui.dialogs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.TacticalTextMuted

/**
 * Contenidos composables reutilizados por TacticalSettingsDialog.kt.
 */

internal val tacticalSettingsOperatorIdLabel: @Composable () -> Unit = {
                Text("ID DE OPERADOR", color = TacticalTextMuted, fontSize = 11.sp)
            }

/**
 * The label for the post or objective field has no receiver and fits a text field's label slot.
 */
internal val tacticalSettingsPostLabel: @Composable () -> Unit = {
                Text(
                    "OBJETIVO / PUESTO DE ESTE CELULAR",
                    color = TacticalTextMuted,
                    fontSize = 11.sp
                )
            }

/**
 * The hint sits at 10.sp, one step below the labels, and shows an example value.
 */
internal val tacticalSettingsPostHint: @Composable () -> Unit = {
                Text(
                    "Ej.: Planta Norte. El panel separa las alertas por objetivo.",
                    color = TacticalTextMuted,
                    fontSize = 10.sp
                )
            }

/**
 * The label for the license-key field uses the same 11.sp muted style as the other labels.
 */
internal val tacticalSettingsLicenseKeyLabel: @Composable () -> Unit = {
                Text(
                    "CLAVE DE LICENCIA (SOLO SOPORTE)",
                    color = TacticalTextMuted,
                    fontSize = 11.sp
                )
            }

/**
 * This 10.sp hint is paired with the license-key label.
 */
internal val tacticalSettingsLicenseHint: @Composable () -> Unit = {
                Text(
                    "Si la licencia se suspende, las emergencias igual llegan al panel.",
                    color = TacticalTextMuted,
                    fontSize = 10.sp
                )
            }

/**
 * The close icon, labelled "Cerrar" for accessibility, uses the same muted tint as the dialog's
 * text.
 */
internal val tacticalSettingsCloseIcon: @Composable () -> Unit = {
            Icon(
                Icons.Default.Close,
                contentDescription = "Cerrar",
                tint = TacticalTextMuted
            )
        }

/**
 * This button content is text only, with no icon or spacer, unlike the save content.
 */
internal val tacticalSettingsEndShiftButtonContent: @Composable RowScope.() -> Unit = {
                    Text("FINALIZAR TURNO (apaga el hombre muerto)", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }

/**
 * The row holds an 18.dp icon, larger than the 16.dp icons in the other dialogs, then an 8.dp
 * spacer and bold text. The icon's description is null because the text names the action.
 */
internal val tacticalSettingsSaveButtonContent: @Composable RowScope.() -> Unit = {
                    Icon(Icons.Default.Save, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("GUARDAR", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
