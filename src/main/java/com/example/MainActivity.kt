/*
 * Hosts the app's Compose UI in a window that blocks screenshots and previews, and connects it to
 * runtime permission requests, ViewModel UI events and a hardware panic gesture. On first
 * composition it requests any missing location permissions, plus notifications on API 33 and
 * above. Once the user answers, it refreshes location and asks for unrestricted battery use. A
 * collector turns the ViewModel's event stream into toasts and haptic feedback. onResume and
 * onPause start and stop sensors, and dispatchKeyEvent counts volume-down presses in a sliding
 * 2500 ms window once preferences are configured.
 */
package com.example

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.content.ContextCompat
import com.example.ui.theme.NadTacticalTheme
import com.example.ui.viewmodel.AppScreen
import com.example.ui.viewmodel.TacticalViewModel
import com.example.ui.viewmodel.UiEvent
import com.example.util.PermisosArranque

class MainActivity : ComponentActivity() {

    /**
     * Activity-scoped ViewModel that outlives configuration changes; the same instance feeds
     * TacticalAppContent, the lifecycle callbacks and the key handler.
     */
    internal val viewModel: TacticalViewModel by viewModels()

    /**
     * Times in milliseconds of recent first volume-down presses. Each press prunes entries older
     * than 2500 ms, and the list is cleared when panic fires.
     */
    private val volumeDownPressTimestamps = mutableListOf<Long>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // FLAG_SECURE: impide tomar capturas de pantalla y mostrar vistas previas de la ventana.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )

        enableEdgeToEdge()

        setContent {
            NadTacticalTheme {
                val context = LocalContext.current
                val view = LocalView.current

                // Auto-solicitar permisos en runtime
                val requestPermissionLauncher = rememberLauncherForActivityResult(
                    contract = ActivityResultContracts.RequestMultiplePermissions()
                ) { _ ->
                    viewModel.updateLocation()
                    // Pedir al usuario que desactive la optimización de batería de Android
                    PermisosArranque.pedirBateriaSinRestricciones(this@MainActivity)
                }

                // Keyed on Unit, so this runs once when the content enters composition, not on
                // every recomposition.
                LaunchedEffect(Unit) {
                    val permisosNecesarios = mutableListOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                    // POST_NOTIFICATIONS is a runtime permission only from API 33, so older
                    // devices never request it.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                        permisosNecesarios.add(Manifest.permission.POST_NOTIFICATIONS)
                    }

                    val permisosFaltantes = permisosNecesarios.filter {
                        ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
                    }

                    // The launcher runs only if something is missing, so when everything is
                    // already granted its callback does not run from here. Its callback ignores
                    // the result, so updateLocation and the battery request run whether the user
                    // grants or denies.
                    if (permisosFaltantes.isNotEmpty()) {
                        requestPermissionLauncher.launch(permisosFaltantes.toTypedArray())
                    }
                }

                // Connect UI Events (Toast & Tactical Haptics)
                LaunchedEffect(viewModel) {
                    // collect suspends for the life of this effect. Keyed on viewModel, it
                    // restarts only if the instance changes and is cancelled when the content
                    // leaves composition.
                    viewModel.uiEvents.collect { event ->
                        when (event) {
                            is UiEvent.ShowToast -> {
                                Toast.makeText(context, event.message, Toast.LENGTH_SHORT).show()
                            }
                            is UiEvent.TriggerHaptic -> {
                                view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                            }
                            is UiEvent.TriggerHeavyHaptic -> {
                                view.performHapticFeedback(
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                                        HapticFeedbackConstants.CONFIRM
                                    } else {
                                        HapticFeedbackConstants.LONG_PRESS
                                    }
                                )
                            }
                        }
                    }
                }

                TacticalAppContent(viewModel = viewModel)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reiniciar los sensores si se está en el panel principal
        if (viewModel.currentScreen.value == AppScreen.DASHBOARD) {
            viewModel.startSensors()
        }
        // Pedir la exención de batería una vez concedida la ubicación precisa
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Runs on every resume while fine location is granted, in addition to the call from
            // the permission callback.
            PermisosArranque.pedirBateriaSinRestricciones(this)
        }
    }

    override fun onPause() {
        super.onPause()
        // Detener los sensores
        viewModel.stopSensors()
    }

    // Disparador de pánico: cuatro pulsaciones del botón físico de bajar volumen
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Validar tecla de Bajar Volumen
        if (event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && viewModel.securePreferences.isConfigured) {
            // repeatCount 0 means a held key counts as one press. With presses at 0, 800, 1600 and
            // 2400 ms, none is older than 2500 ms, so the fourth fires panic. If the fourth press
            // comes at 2600 ms, the first is dropped and only three remain.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                val now = System.currentTimeMillis()
                // Limpiar pulsaciones antiguas fuera del umbral de 2500 ms (2.5 s)
                volumeDownPressTimestamps.removeAll { now - it > 2500L }
                volumeDownPressTimestamps.add(now)

                if (volumeDownPressTimestamps.size >= 4) {
                    // Cleared before triggering, so a fifth press cannot fire again at once; four
                    // fresh presses are needed.
                    volumeDownPressTimestamps.clear()
                    viewModel.triggerHardwarePanic()
                }
                // Consumir el evento para que el sistema no baje el volumen
                return true
            }
            // Key-up and auto-repeat events are swallowed too, so volume never changes while the
            // app is configured.
            return true // Consumir también las demás pulsaciones de la tecla
        }
        // Other keys, and volume-down before configuration, get the default handling.
        return super.dispatchKeyEvent(event)
    }
}
