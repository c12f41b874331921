/*
 * Renders the whole app UI from TacticalViewModel's state flows. It collects each flow, picks one
 * screen from currentScreen, and hands every user action back to the view model as a callback, so
 * this composable holds no state of its own. On the dashboard, each dialog is shown while a
 * boolean flow is true, and that flag is changed only through setDialog. Each dismiss sets its own
 * flag to false, and several confirm handlers dispatch a payload before closing. Dialogs are only
 * emitted inside the DASHBOARD branch, so no other screen shows them.
 */
package com.example

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.example.ui.dialogs.ActivacionDialog
import com.example.ui.dialogs.CommsLogDialog
import com.example.ui.dialogs.CustomEventDialog
import com.example.ui.dialogs.JamBufferDialog
import com.example.ui.dialogs.PreFlightCheckDialog
import com.example.ui.dialogs.TacticalMapDialog
import com.example.ui.dialogs.TacticalSettingsDialog
import com.example.ui.screens.AuthScreen
import com.example.ui.screens.DashboardScreen
import com.example.ui.screens.DecoyScreen
import com.example.ui.screens.SetupScreen
import com.example.ui.theme.TacticalBlack
import com.example.ui.viewmodel.AppScreen
import com.example.ui.viewmodel.TacticalViewModel

/**
 * Envuelve toda la interfaz de la app.
 */
@Composable
fun TacticalAppContent(
    viewModel: TacticalViewModel
) {
    // Each `by` read recomposes this function when its flow emits, and collectAsStateWithLifecycle
    // stops collecting while the lifecycle is below STARTED, so values only update while the UI is
    // visible.
    val currentScreen by viewModel.currentScreen.collectAsStateWithLifecycle()
    val statusLine by viewModel.statusLine.collectAsStateWithLifecycle()
    val secondsRemaining by viewModel.secondsRemaining.collectAsStateWithLifecycle()
    val isTransmitting by viewModel.isTransmitting.collectAsStateWithLifecycle()
    val isShadowMode by viewModel.isShadowMode.collectAsStateWithLifecycle()
    val pendingCount by viewModel.pendingCount.collectAsStateWithLifecycle()
    val pendingPackets by viewModel.pendingPackets.collectAsStateWithLifecycle()
    val licenseState by viewModel.licenseState.collectAsStateWithLifecycle()
    val auditLogs by viewModel.auditLogs.collectAsStateWithLifecycle()
    val currentCoordinates by viewModel.currentCoordinates.collectAsStateWithLifecycle()

    // Estados de diálogos
    val showCommsLog by viewModel.showCommsLog.collectAsStateWithLifecycle()
    val showJamBuffer by viewModel.showJamBuffer.collectAsStateWithLifecycle()
    val showTacticalMap by viewModel.showTacticalMap.collectAsStateWithLifecycle()
    val showSettings by viewModel.showSettings.collectAsStateWithLifecycle()

    // Estados de activación demorada
    val mostrarActivacion by viewModel.mostrarActivacion.collectAsStateWithLifecycle()

    // The setDialog parameter for this flag is named showCustomEvent, not showCustomEventDialog,
    // so the two names must be kept in step by hand.
    val showCustomEventDialog by viewModel.showCustomEventDialog.collectAsStateWithLifecycle()
    val showConvoyCheck by viewModel.showConvoyCheck.collectAsStateWithLifecycle()

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = TacticalBlack
    ) {
        when (currentScreen) {
            AppScreen.SETUP -> {
                // The four setup values go straight to completeSetup. Nothing here navigates, and
                // the screen only changes when currentScreen emits a new value.
                SetupScreen(
                    onSubmit = { op, pin, duress, index ->
                        viewModel.completeSetup(op, pin, duress, index)
                    }
                )
            }
            AppScreen.AUTH -> {
                // Only the PIN text leaves this screen. Whatever evaluatePin decides becomes
                // visible here only through a new currentScreen value.
                AuthScreen(
                    onPinSubmit = { pin ->
                        viewModel.evaluatePin(pin)
                    }
                )
            }
            AppScreen.DASHBOARD -> {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Aviso de licencia suspendida; no se muestra en modo sombra.
                    if (licenseState.suspended && !isShadowMode) {
                        // ifBlank also catches whitespace-only messages, so a message of "  "
                        // still produces "Licencia suspendida: consultá con tu empresa. Contactá a
                        // tu empresa…".
                        val mensaje = licenseState.mensaje.ifBlank { "consultá con tu empresa." }
                        // background comes before statusBarsPadding in the modifier chain, so the
                        // red fills the area behind the status bar while the text itself starts
                        // below it.
                        Text(
                            text = "Licencia suspendida: $mensaje Contactá a tu empresa. Las alertas de " +
                                "emergencia (pánico, coacción y hombre muerto) siguen llegando al panel.",
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(Color(0xFFB71C1C))
                                .statusBarsPadding()
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // weight(1f) gives the Box whatever Column height the banner leaves. The
                    // dashboard shrinks while the license banner shows and fills the screen
                    // otherwise.
                    Box(modifier = Modifier.weight(1f)) {
                    // Every control maps to exactly one view-model call, except onOpenMap. It
                    // requests updateLocation before raising the map flag, so a refresh is already
                    // asked for when the map first reads currentCoordinates.
                    DashboardScreen(
                        statusLine = statusLine,
                        seconds = secondsRemaining,
                        alert = isTransmitting,
                        shadowMode = isShadowMode,
                        alertCount = pendingCount,
                        onResetDeadMan = {
                            viewModel.resetDeadManSwitch()
                        },
                        onToggleShadowMode = { enabled ->
                            viewModel.toggleShadowMode(enabled)
                        },
                        onDispatch = { code, desc, emergency ->
                            viewModel.dispatchTacticalPayload(code, desc, emergency)
                        },
                        onDuressWipe = {
                            viewModel.executeDuressWipe()
                        },
                        onOpenComms = {
                            viewModel.setDialog(showCommsLog = true)
                        },
                        onOpenJamBuffer = {
                            viewModel.setDialog(showJamBuffer = true)
                        },
                        onOpenMap = {
                            viewModel.updateLocation()
                            viewModel.setDialog(showTacticalMap = true)
                        },
                        onOpenCustomEvent = {
                            viewModel.setDialog(showCustomEvent = true)
                        },
                        onOpenConvoyCheck = {
                            viewModel.setDialog(showConvoyCheck = true)
                        },
                        onOpenSettings = {
                            viewModel.setDialog(showSettings = true)
                        },
                        onLockEnclave = {
                            viewModel.lockEnclave()
                        }
                    )
                    }
                }

                // Diálogos flotantes
                if (showCommsLog) {
                    // The log receives the current auditLogs list on every recomposition, so new
                    // entries appear while the dialog is open.
                    CommsLogDialog(
                        entries = auditLogs,
                        onDismiss = { viewModel.setDialog(showCommsLog = false) }
                    )
                }

                if (showJamBuffer) {
                    // onFlush leaves showJamBuffer true. The dialog stays open and shows whatever
                    // pendingPackets emits after the flush.
                    JamBufferDialog(
                        packets = pendingPackets,
                        onFlush = {
                            viewModel.flushJamBuffer()
                        },
                        onDismiss = { viewModel.setDialog(showJamBuffer = false) }
                    )
                }

                if (showTacticalMap) {
                    // Confirming sends the fixed non-emergency code "C-30" but does not change
                    // showTacticalMap, unlike the custom-event and convoy handlers.
                    // onUpdateLocation can refresh the coordinates without closing the dialog.
                    TacticalMapDialog(
                        coordinates = currentCoordinates,
                        onConfirm = {
                            viewModel.dispatchTacticalPayload(
                                "C-30",
                                "COORDENADAS CONFIRMADAS DESDE HUD",
                                false
                            )
                        },
                        onUpdateLocation = {
                            viewModel.updateLocation()
                        },
                        onDismiss = { viewModel.setDialog(showTacticalMap = false) }
                    )
                }

                // Like the license banner, activation is hidden in shadow mode even while
                // mostrarActivacion is true. It reappears when shadow mode is turned off if the
                // flag is still set.
                if (mostrarActivacion && !isShadowMode) {
                    ActivacionDialog(
                        onActivar = { s -> viewModel.activar(s) },
                        onMasTarde = { viewModel.posponerActivacion() }
                    )
                }

                if (showSettings) {
                    // onSaved closes the dialog and then calls startDeadManSwitch, so saved
                    // settings take effect through a restart of the timer. onActivarConCodigo and
                    // onEndShift also clear showSettings before calling the view model, so
                    // settings is closed before activation or shift end runs.
                    TacticalSettingsDialog(
                        securePreferences = viewModel.securePreferences,
                        onSaved = {
                            viewModel.setDialog(showSettings = false)
                            viewModel.startDeadManSwitch()
                        },
                        onLicenseKeyChanged = { key ->
                            viewModel.saveLicenseKey(key)
                        },
                        onActivarConCodigo = {
                            viewModel.setDialog(showSettings = false)
                            viewModel.abrirActivacion()
                        },
                        onEndShift = {
                            viewModel.setDialog(showSettings = false)
                            viewModel.endShift()
                        },
                        onDismiss = { viewModel.setDialog(showSettings = false) }
                    )
                }

                if (showCustomEventDialog) {
                    // The payload is dispatched first and the dialog is closed second, so a
                    // dispatch call is made before the flag clears. Dismissing only clears the
                    // flag.
                    CustomEventDialog(
                        onDispatch = { code, desc, emergency ->
                            viewModel.dispatchTacticalPayload(code, desc, emergency)
                            viewModel.setDialog(showCustomEvent = false)
                        },
                        onDismiss = { viewModel.setDialog(showCustomEvent = false) }
                    )
                }

                if (showConvoyCheck) {
                    // Convoy checks always dispatch with emergency false. Only the code and
                    // description come from the dialog.
                    PreFlightCheckDialog(
                        onConfirm = { code, desc ->
                            viewModel.dispatchTacticalPayload(code, desc, false)
                            viewModel.setDialog(showConvoyCheck = false)
                        },
                        onDismiss = { viewModel.setDialog(showConvoyCheck = false) }
                    )
                }
            }
            AppScreen.DECOY -> {
                // The decoy screen gets no dashboard state and only one callback, so leaving it
                // depends on exitDecoy changing currentScreen.
                DecoyScreen(
                    onExit = { viewModel.exitDecoy() }
                )
            }
        }
    }
}
