/*
 * Edits the operator ID, the service objective, the dead-man check-in interval, GPS rounding,
 * face-down shadow mode and, behind an advanced toggle, the license key. Each value is copied from
 * SecurePreferences into local Compose state when the dialog opens. The user edits that local
 * state, and nothing reaches SecurePreferences until the save button runs, so closing the dialog
 * throws the edits away. The objective field cuts input to its first 80 characters. Saving writes
 * the plain settings first. It then calls onLicenseKeyChanged if the key or the objective differs
 * from what was stored, and finally calls onSaved. The activation and end-of-shift buttons only
 * call their callbacks.
 */
package com.example.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.data.security.SecurePreferences
import com.example.ui.theme.TacticalBlack
import com.example.ui.theme.TacticalBorder
import com.example.ui.theme.TacticalCyan
import com.example.ui.theme.TacticalGreen
import com.example.ui.theme.TacticalSurfaceCard
import com.example.ui.theme.TacticalTextMuted
import com.example.ui.theme.TacticalTextWhite

/**
 * Nothing here hides the dialog by itself: it stays on screen while it is in composition. The
 * caller has to remove it in onSaved, onEndShift or onDismiss if it should close.
 */
@Composable
fun TacticalSettingsDialog(
    securePreferences: SecurePreferences,
    onSaved: () -> Unit,
    onLicenseKeyChanged: (String) -> Unit,
    onActivarConCodigo: () -> Unit,
    onEndShift: () -> Unit,
    onDismiss: () -> Unit
) {
    // remember has no key, so these values are read from securePreferences only when the dialog
    // first enters composition. Changes made elsewhere while it stays open are not picked up.
    // Reopening the dialog reads them again.
    var operatorId by remember { mutableStateOf(securePreferences.operatorId) }
    // The interval is held as a plain Int state to match the seconds values of the chips below,
    // and it is compared to them with ==.
    var deadManInterval by remember { mutableIntStateOf(securePreferences.deadManIntervalSeconds) }
    var gpsObfuscation by remember { mutableStateOf(securePreferences.isGpsObfuscationEnabled) }
    var shadowSensor by remember { mutableStateOf(securePreferences.isShadowSensorEnabled) }
    var licenseKey by remember { mutableStateOf(securePreferences.licenseKey) }
    // Starts collapsed each time the dialog enters composition, so the license field stays hidden
    // until the user asks for it.
    var advanced by remember { mutableStateOf(false) }
    // Objetivo / zona de servicio.
    var objetivo by remember { mutableStateOf(securePreferences.objetivo) }

    // usePlatformDefaultWidth is off so that the 0.95 width fraction below is taken from the
    // window. Otherwise the platform's narrower default dialog width would cap it.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(
        usePlatformDefaultWidth = false
    )) {
        Box(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .fillMaxHeight(0.9f)
                .background(TacticalBlack, RoundedCornerShape(12.dp))
                .border(1.dp, TacticalBorder, RoundedCornerShape(12.dp))
                .padding(16.dp)
        ) {
            Column(modifier = Modifier.fillMaxWidth()) {
                 Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Settings, contentDescription = null, modifier = Modifier.size(20.dp), tint = TacticalCyan)
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("CONFIGURACIÓN DE ENCLAVE", style = MaterialTheme.typography.titleSmall.copy(color = TacticalTextWhite, fontWeight = FontWeight.Bold, letterSpacing = 1.sp))
                    }
                    // Both the close icon and a back or outside dismiss go through onDismiss,
                    // which writes nothing to securePreferences.
                    IconButton(onClick = onDismiss, modifier = Modifier.testTag("close_settings_dialog_btn")) {
                        Icon(Icons.Default.Close, contentDescription = "Cerrar")
                    }
                }
                Spacer(modifier = Modifier.height(12.dp))
                // weight(1f) gives the scrolling form only the height left after the header and
                // the two bottom buttons. This keeps save and end-of-shift on screen however long
                // the form grows.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // 1. Operator ID

                    OutlinedTextField(
                        value = operatorId,
                        onValueChange = { operatorId = it },
                        modifier = Modifier.fillMaxWidth().testTag("setting_operator_id"),
                        label = { Text("ID DE OPERADOR") },
                        singleLine = true,
                        colors = TextFieldDefaults.colors(
                            focusedTextColor = TacticalTextWhite,
                            unfocusedTextColor = TacticalTextWhite,
                            focusedContainerColor = TacticalSurfaceCard,
                            unfocusedContainerColor = TacticalSurfaceCard
                        )
                    )

                    // Reemplazar el código de activación.
                    Button(
                        onClick = onActivarConCodigo,
                        modifier = Modifier.fillMaxWidth().testTag("btn_activar_codigo"),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E7D32))
                    ) {
                        // Reads the live licenseKey state, so the label changes as soon as the
                        // advanced field is cleared or filled, before anything is saved. A key of
                        // only spaces counts as blank. Clicking just calls onActivarConCodigo, and
                        // pending edits in this dialog are not written.
                        Text(
                            if (licenseKey.isBlank()) "ACTIVAR CON CÓDIGO" else "ACTIVAR CON OTRO CÓDIGO (cambiar empresa u objetivo)",
                            fontSize = 12.sp
                        )
                    }

                    // El "Código de Licencia" (clave técnica del enclave)
                    // solo se muestra desde este bloque avanzado.
                    TextButton(onClick = { advanced = !advanced }) {
                        Text(
                            if (advanced) "OCULTAR AVANZADO" else "AVANZADO (SOPORTE TÉCNICO)",
                            color = TacticalTextMuted,
                            fontSize = 11.sp
                        )
                    }
                    // The licenseKey state is declared above this branch. Hiding the field keeps
                    // whatever was typed, and that value is still compared and passed on when
                    // saving.
                    if (advanced) {
                        OutlinedTextField(
                            value = licenseKey,
                            onValueChange = { licenseKey = it },
                            modifier = Modifier.fillMaxWidth().testTag("setting_license_key"),
                            label = { Text("CÓDIGO DE LICENCIA") },
                            supportingText = { Text("Solo para soporte técnico") },
                            singleLine = true,
                            colors = TextFieldDefaults.colors(
                                focusedTextColor = TacticalTextWhite,
                                unfocusedTextColor = TacticalTextWhite,
                                focusedContainerColor = TacticalSurfaceCard,
                                unfocusedContainerColor = TacticalSurfaceCard
                            )
                        )
                    }

                    // Objetivo / zona de servicio.
                    OutlinedTextField(
                        value = objetivo,
                        onValueChange = { objetivo = it.take(80) },
                        modifier = Modifier.fillMaxWidth().testTag("setting_objetivo"),
                        label = { Text("OBJETIVO") },
                        supportingText = { Text("Máximo 80 caracteres") },
                        singleLine = true,
                        colors = TextFieldDefaults.colors(
                            focusedTextColor = TacticalTextWhite,
                            unfocusedTextColor = TacticalTextWhite,
                            focusedContainerColor = TacticalSurfaceCard,
                            unfocusedContainerColor = TacticalSurfaceCard
                        )
                    )

                    Text(
                        "Las alertas se envían al panel de la plataforma Centinela (www.centinela.example) como Novedades.",
                        color = TacticalTextMuted,
                        fontSize = 11.sp
                    )

                    // Dead-Man Check-In Interval
                    Column {
                        Text("INTERVALO DE HOMBRE MUERTO (CHECK-IN):", color = TacticalTextWhite, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                        Spacer(modifier = Modifier.height(6.dp))
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                            // Seconds paired with chip labels, for example 300 shows "5m". A chip
                            // is selected only when the current interval equals its seconds
                            // exactly. A stored value such as 450 leaves no chip selected and is
                            // saved back unchanged unless the user taps a chip.
                            listOf(300 to "5m", 600 to "10m", 900 to "15m", 1800 to "30m").forEach { (sec, label) ->
                                FilterChip(
                                    selected = deadManInterval == sec,
                                    onClick = { deadManInterval = sec },
                                    label = { Text(label, fontSize = 11.sp) },
                                    colors = FilterChipDefaults.filterChipColors(
                                        containerColor = TacticalSurfaceCard,
                                        labelColor = TacticalTextWhite,
                                        selectedContainerColor = TacticalCyan,
                                        selectedLabelColor = Color.Black
                                    )
                                )
                            }
                        }
                    }

                    // GPS Obfuscation
                    Row(
                        modifier = Modifier.fillMaxWidth().background(TacticalSurfaceCard, RoundedCornerShape(8.dp)).padding(12.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) lets the text column shrink and wrap, so the Switch keeps its
                        // natural size at the end of the row. The shadow-mode row below uses the
                        // same layout.
                        Column(modifier = Modifier.weight(1f)) {
                            Text("Redondear ubicación en reportes normales", color = TacticalTextWhite, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            Text("Redondea a ~11 m. Las EMERGENCIAS siempre se envían con la ubicación exacta.", color = TacticalTextMuted, fontSize = 10.sp)
                        }
                        // Changes only the local state. The preference itself is written when the
                        // user saves.
                        Switch(
                            checked = gpsObfuscation,
                            onCheckedChange = { gpsObfuscation = it },
                            colors = SwitchDefaults.colors(checkedThumbColor = TacticalGreen, checkedTrackColor = TacticalGreen.copy(alpha = 0.5f))
                        )
                    }

                    // Shadow Sensor
                    Row(
                        modifier = Modifier.fillMaxWidth().background(TacticalSurfaceCard, RoundedCornerShape(8.dp)).padding(12.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text("Modo sombra con el teléfono boca abajo", color = TacticalTextWhite, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            Text("Oscurece la pantalla al apoyar el teléfono boca abajo (chaleco o mesa)", color = TacticalTextMuted, fontSize = 10.sp)
                        }
                        Switch(
                            checked = shadowSensor,
                            onCheckedChange = { shadowSensor = it },
                            colors = SwitchDefaults.colors(checkedThumbColor = TacticalGreen, checkedTrackColor = TacticalGreen.copy(alpha = 0.5f))
                        )
                    }
                }

                Spacer(modifier = Modifier.height(12.dp))

                // Order matters here. objetivoSame must be computed before
                // securePreferences.objetivo is overwritten, or the edited objective would be
                // compared with itself and a changed objective would never trigger the callback.
                // The four plain settings are assigned first, so they are already stored when
                // either callback runs.
                Button(
                    onClick = {
                        securePreferences.operatorId = operatorId
                        securePreferences.deadManIntervalSeconds = deadManInterval
                        securePreferences.isGpsObfuscationEnabled = gpsObfuscation
                        securePreferences.isShadowSensorEnabled = shadowSensor
                        // Si cambió la clave o el objetivo, avisar con la clave actual.
                        val objetivoSame = (objetivo.trim() == securePreferences.objetivo)
                        securePreferences.objetivo = objetivo
                        if (licenseKey.trim() != securePreferences.licenseKey || !objetivoSame) {
                            // Runs when the trimmed key differs from the stored key or the
                            // objective changed. Example: the stored key is "K1" and the objective
                            // is "Planta A". If the user keeps the key and types "Planta B", this
                            // is called with "K1". If the user only turns the key into " K1 ", it
                            // is not called, because trimming makes it equal. The key is never
                            // written to securePreferences here; only this callback receives it.
                            // onSaved runs after it either way.
                            onLicenseKeyChanged(licenseKey.trim())
                        }
                        onSaved()
                    },
                    modifier = Modifier.fillMaxWidth().height(48.dp).testTag("save_settings_btn"),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = TacticalCyan, contentColor = Color.Black)
                ) {
                    Text("GUARDAR")
                }
                Spacer(modifier = Modifier.height(8.dp))
                // Calls onEndShift straight away without saving. Edits made in the dialog are kept
                // only if GUARDAR was pressed first.
                Button(
                    onClick = onEndShift,
                    modifier = Modifier.fillMaxWidth().height(44.dp).testTag("end_shift_btn"),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = TacticalSurfaceCard, contentColor = TacticalTextWhite)
                ) {
                    Text("FIN DE TURNO")
                }
            }
        }
    }
}
