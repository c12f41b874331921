/*
 * Draws the main operations screen from values the caller passes in and reports each user action
 * back through callback parameters, so the caller owns the countdown, alert flag, shadow mode and
 * alert count. When shadow mode is on, a near-blank black overlay replaces the whole screen.
 * Otherwise a Scaffold shows a status and countdown bar on top, eight shortcut buttons below, and
 * a body of six dispatch tiles around a press-and-hold panel, whose fill progress is the only
 * state kept locally. TacticalActionButton draws each tile, and detectDuressHold is a clock-based
 * hold detector that writes its progress into a state object the caller supplies.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.CheckCircleOutline
import androidx.compose.material.icons.filled.CrisisAlert
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.NotificationImportant
import androidx.compose.material.icons.filled.PortableWifiOff
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.TacticalAmber
import com.example.ui.theme.TacticalBlack
import com.example.ui.theme.TacticalBorder
import com.example.ui.theme.TacticalCyan
import com.example.ui.theme.TacticalGreen
import com.example.ui.theme.TacticalRedBright
import com.example.ui.theme.TacticalRedDark
import com.example.ui.theme.TacticalRedGlow
import com.example.ui.theme.TacticalSurfaceCard
import com.example.ui.theme.TacticalSurfaceDark
import com.example.ui.theme.TacticalTextMuted
import com.example.ui.theme.TacticalTextWhite
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Nothing here changes shadowMode, seconds, alert or alertCount itself: each control only calls
 * its callback, and the visible change arrives when the caller recomposes with new arguments.
 * While alert is true the six dispatch tiles are disabled, but the hold panel stays active.
 * onDispatch receives a code, a description text and a flag that is true only for the R-99 and
 * E-99 tiles.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardScreen(
    statusLine: String,
    seconds: Int,
    alert: Boolean,
    shadowMode: Boolean,
    alertCount: Int,
    onResetDeadMan: () -> Unit,
    onToggleShadowMode: (Boolean) -> Unit,
    onDispatch: (String, String, Boolean) -> Unit,
    onDuressWipe: () -> Unit,
    onOpenComms: () -> Unit,
    onOpenJamBuffer: () -> Unit,
    onOpenMap: () -> Unit,
    onOpenCustomEvent: () -> Unit,
    onOpenConvoyCheck: () -> Unit,
    onOpenSettings: () -> Unit,
    onLockEnclave: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The overlay is drawn instead of the dashboard, not on top of it, because of the early return
    // below.
    if (shadowMode) {
        // Doble toque desactiva el modo sombra
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .pointerInput(Unit) {
                    // Single taps and long presses are ignored, and the overlay stays until the
                    // caller answers onToggleShadowMode(false) by passing shadowMode = false.
                    detectTapGestures(
                        onDoubleTap = {
                            onToggleShadowMode(false)
                        }
                    )
                }
                .testTag("shadow_mode_overlay"),
            contentAlignment = Alignment.Center
        ) {
            // The only visible content is a dot at 8% white, so the display looks switched off
            // while it still accepts touches.
            Text(
                text = "•",
                color = Color.White.copy(alpha = 0.08f),
                fontSize = 24.sp
            )
        }
        // Because this return comes before remember and rememberCoroutineScope, both leave the
        // composition while the overlay shows. The hold progress therefore restarts at 0
        // afterwards, and the scope that runs a fill is cancelled when shadow mode begins.
        return
    }

    // For 125 seconds this gives "02". padStart only pads and never truncates, so 6000 seconds
    // shows "100".
    val minutes = (seconds / 60).toString().padStart(2, '0')
    // Same 125 seconds gives "05", so the button reads 02:05.
    val secs = (seconds % 60).toString().padStart(2, '0')
    // The test is strictly below 180: 180 seconds (03:00) still shows cyan, 179 (02:59) turns red.
    val timerWarning = seconds < 180

    // Inicializador de mantenimiento para animación pre-destrucción
    var wipeProgress by remember { mutableFloatStateOf(0f) }
    // wipeProgress runs from 0 to 1 and drives the ring and both texts of the hold panel, and only
    // the press handler below writes it. The fill runs in this composition-bound scope rather than
    // in the gesture coroutine. The press handler therefore has to cancel it explicitly when a
    // hold ends early, and it is also cancelled with the scope when the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // The body applies paddingInner itself, so its content is not hidden under the top and bottom
    // bars while the black background still extends behind them.
    Scaffold(
        modifier = modifier
            .fillMaxSize()
            .background(TacticalBlack),
        topBar = {
            TopAppBar(
                title = {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = "N.A.D. - CUSTODIA TÁCTICA",
                            style = MaterialTheme.typography.titleSmall.copy(
                                color = TacticalTextWhite,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Black,
                                letterSpacing = 1.2.sp
                            )
                        )
                        Spacer(modifier = Modifier.height(2.dp))
                        // Case-sensitive substring test on three fixed phrases: a status
                        // containing any of them is amber, and every other text, including an
                        // empty one, is green.
                        val statusColor = if (statusLine.contains("SIN SEÑAL") || statusLine.contains("SIN CHECK-IN") || statusLine.contains("ERROR")) TacticalAmber else TacticalGreen
                        // maxLines = 1 keeps a long status from growing the app bar; extra text is
                        // cut off instead of wrapping.
                        Text(
                            text = statusLine,
                            maxLines = 1,
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = statusColor,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace
                            )
                        )
                    }
                },
                navigationIcon = {
                    IconButton(
                        onClick = { onToggleShadowMode(true) },
                        modifier = Modifier.testTag("quick_shadow_mode_btn")
                    ) {
                        // Tapping only requests shadow mode; the overlay appears once the caller
                        // passes shadowMode = true back in.
                        Icon(
                            imageVector = Icons.Default.VisibilityOff,
                            contentDescription = "Encender Modo Sombra Encubierta",
                            tint = TacticalTextWhite.copy(alpha = 0.8f)
                        )
                    }
                },
                actions = {
                    val alarmColor = if (timerWarning) TacticalRedBright else TacticalCyan
                    TextButton(
                        onClick = onResetDeadMan,
                        modifier = Modifier.testTag("dead_man_timer_btn")
                    ) {
                        // Decorative only; the time text inside the same button gives the readable
                        // label.
                        Icon(
                            imageVector = Icons.Default.Alarm,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = alarmColor
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        // Uses the same red or cyan as the icon, so both switch together at the
                        // 180-second threshold. A tap anywhere on the button calls onResetDeadMan.
                        Text(
                            text = "$minutes:$secs",
                            style = MaterialTheme.typography.labelLarge.copy(
                                color = alarmColor,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Black,
                                fontFamily = FontFamily.Monospace
                            )
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = TacticalSurfaceDark,
                    titleContentColor = TacticalTextWhite
                )
            )
        },
        bottomBar = {
            // Tactical Quick Shortcuts Bar at Bottom
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(TacticalSurfaceDark)
                    .border(0.5.dp, TacticalBorder)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceAround,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 1. Check-in (Dead-Man Reset)
                IconButton(
                    onClick = onResetDeadMan,
                    modifier = Modifier.testTag("bottom_checkin_btn")
                ) {
                    // Same callback as the countdown button in the top bar, so a check-in can be
                    // made from either place.
                    Icon(Icons.Default.Alarm, contentDescription = "Renovar DMS Check-in", tint = TacticalTextWhite)
                }

                // 2. Comunicaciones
                IconButton(
                    onClick = onOpenComms,
                    modifier = Modifier.testTag("bottom_comms_btn")
                ) {
                    Icon(Icons.Default.Sensors, contentDescription = "Comunicaciones BLE Radiodifusión", tint = TacticalTextWhite)
                }

                // 3. Buffer de Alertas / Amplificador Buffer
                IconButton(
                    onClick = onOpenJamBuffer,
                    modifier = Modifier.testTag("bottom_buffer_btn")
                ) {
                    // The badge slot stays empty unless alertCount is above zero, so 0 or any
                    // negative count shows no badge, while 3 shows an amber badge reading 3.
                    BadgedBox(
                        badge = {
                            if (alertCount > 0) {
                                Badge(containerColor = TacticalAmber) {
                                    Text(alertCount.toString(), color = Color.Black, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    ) {
                        // Same count test as the badge, so the icon turns amber exactly when the
                        // badge is shown.
                        Icon(
                            imageVector = Icons.Default.PortableWifiOff,
                            contentDescription = "Alertas pendientes",
                            tint = if (alertCount > 0) TacticalAmber else TacticalTextWhite.copy(alpha = 0.8f)
                        )
                    }
                }

                // 4. Mapa Táctico
                IconButton(
                    onClick = onOpenMap,
                    modifier = Modifier.testTag("bottom_map_btn")
                ) {
                    Icon(Icons.Default.Map, contentDescription = "Mapa Táctico Terrestre", tint = TacticalTextWhite)
                }

                // 5. Evento Personalizado (+)
                IconButton(
                    onClick = onOpenCustomEvent,
                    modifier = Modifier.testTag("bottom_custom_event_btn")
                ) {
                    Icon(Icons.Default.Add, contentDescription = "Crear evento personalizado", tint = TacticalTextWhite)
                }

                // 6. Pre-Despliegue (Pre-Convoy)
                IconButton(
                    onClick = onOpenConvoyCheck,
                    modifier = Modifier.testTag("bottom_convoy_btn")
                ) {
                    Icon(Icons.Default.FactCheck, contentDescription = "Lista Verificación Pre-Turno", tint = TacticalTextWhite)
                }

                // 7. Configuración
                IconButton(
                    onClick = onOpenSettings,
                    modifier = Modifier.testTag("bottom_settings_btn")
                ) {
                    Icon(Icons.Default.Settings, contentDescription = "Configuraciones Seguridad", tint = TacticalTextWhite)
                }

                // 8. Bloquear
                IconButton(
                    onClick = onLockEnclave,
                    modifier = Modifier.testTag("bottom_lock_btn")
                ) {
                    // Calls onLockEnclave straight away; this screen asks for no confirmation.
                    Icon(Icons.Default.Lock, contentDescription = "Bloquear Enclave Instantáneamente", tint = TacticalTextWhite)
                }
            }
        }
    ) { paddingInner ->
        // Tactical action panels or duress wiper overlay
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(TacticalBlack)
                .padding(paddingInner)
                .padding(horizontal = 10.dp, vertical = 6.dp)
        ) {
            // Core Command Matrix Split into Three Columns directly spanning screen width
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // --- COLUMN LEFT (W=1f): P-10, V-02, R-99 (Perimeter / Staging / Risk) ---
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // 1. P-10: Asegurado
                    TacticalActionButton(
                        code = "P-10",
                        desc = "ASEGURADO",
                        icon = Icons.Default.Lock,
                        color = TacticalSurfaceCard,
                        enabled = !alert,
                        onClick = { onDispatch("P-10", "PUESTO ASEGURADO", false) },
                        modifier = Modifier
                            .weight(1f)
                            .testTag("action_p10")
                    )

                    // 2. V-02: Movimiento
                    TacticalActionButton(
                        code = "V-02",
                        desc = "MOVIMIENTO",
                        icon = Icons.Default.DirectionsCar,
                        color = TacticalSurfaceCard,
                        enabled = !alert,
                        onClick = { onDispatch("V-02", "INICIO DE MOVIMIENTO / RUTA", false) },
                        modifier = Modifier
                            .weight(1f)
                            .testTag("action_v02")
                    )

                    // 3. R-99: Anomalía
                    TacticalActionButton(
                        code = "R-99",
                        desc = "ANOMALÍA",
                        icon = Icons.Default.WarningAmber,
                        color = TacticalRedDark,
                        enabled = !alert,
                        onClick = { onDispatch("R-99", "ANOMALÍA EN EL PERÍMETRO", true) },
                        modifier = Modifier
                            .weight(1f)
                            .testTag("action_r99")
                    )
                }

                // --- COLUMN CENTER (W=1.15f): CUADRO ROJO CENTRAL (COACCION/SOS) ---
                Box(
                    modifier = Modifier
                        .weight(1.15f)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(12.dp))
                        .background(TacticalRedBright)
                        .border(1.5.dp, TacticalRedGlow, RoundedCornerShape(12.dp))
                        .pointerInput(alert) {
                            // Each press runs this onPress block in its own coroutine. The key
                            // alert only restarts the detector. Unlike the side tiles, the hold is
                            // accepted whether alert is true or false.
                            detectTapGestures(
                                onPress = {
                                    wipeProgress = 0f
                                    var completed = false
                                    val fillJob = coroutineScope.launch {
                                        // The fill ends in one of two ways: it completes the loop,
                                        // or the release handler cancels it, which lands in the
                                        // catch.
                                        try {
                                            val stepTimeMs = 35L // 35ms per step
                                            var step = 0f
                                            // From 0 in steps of 0.02 this gives about 50 updates,
                                            // so the wipe fires after roughly 50 × 35 = 1750 ms of
                                            // holding. Float accumulation can leave the last step
                                            // slightly above or below 1, which may add one extra
                                            // update.
                                            while (step <= 1f) {
                                                // Progress is published before each delay, so the
                                                // ring reads 0 for the first interval and about 0.5
                                                // (50%) after 25 steps.
                                                wipeProgress = step
                                                delay(stepTimeMs)
                                                step += 0.02f
                                            }
                                            // Forces exactly 1.0 because the accumulated step may
                                            // stop short of or past 1; the ring then shows full
                                            // and the text 100%.
                                            wipeProgress = 1.0f
                                            // Set before onDuressWipe so that a release during or
                                            // after the callback finds a finished hold. The
                                            // release handler then leaves the progress at 1
                                            // instead of cancelling and resetting it.
                                            completed = true
                                            onDuressWipe() // Execute the duress wipe
                                        } catch (e: CancellationException) {
                                            // Reached when an unfinished fill is cancelled. The
                                            // finally block below also clears the value, so the
                                            // panel returns to its idle texts whichever of the two
                                            // runs last.
                                            wipeProgress = 0f
                                        }
                                    }
                                    // finally also cancels the fill when this press coroutine
                                    // is itself cancelled, e.g. a change of alert restarts the
                                    // detector mid-hold.
                                    try {
                                        // Suspends until the finger lifts or the press is
                                        // cancelled, for example when the pointer leaves the
                                        // panel.
                                        tryAwaitRelease()
                                    } finally {
                                        // After a completed hold nothing is undone, so the panel
                                        // keeps showing PURGANDO... and 100% until the next press
                                        // sets it back to 0.
                                        if (!completed) {
                                            // Stops the fill before its end, so onDuressWipe is
                                            // never called for a hold released early, such as
                                            // after one second at a little over half.
                                            fillJob.cancel()
                                            // Cleared here as well as in the catch, because cancel
                                            // only requests cancellation and the fill coroutine
                                            // may not have reached its catch yet.
                                            wipeProgress = 0f
                                        }
                                    }
                                }
                            )
                        }
                        .testTag("panic_duress_button"),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        modifier = Modifier.padding(8.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The icon and the ring share this 64 dp circle; the ring is drawn over it
                        // only while progress is above 0.
                        Box(
                            modifier = Modifier
                                .size(64.dp)
                                .clip(CircleShape)
                                .background(Color.White.copy(alpha = 0.15f)),
                            contentAlignment = Alignment.Center
                        ) {
                            // Draw loading ring progress when wiping
                            if (wipeProgress > 0f) {
                                // Progress is passed as a lambda, so the ring reads the current
                                // wipeProgress each time it draws.
                                CircularProgressIndicator(
                                    progress = { wipeProgress },
                                    modifier = Modifier.size(64.dp),
                                    color = Color.White,
                                    strokeWidth = 3.dp
                                )
                            }
                            Icon(
                                imageVector = Icons.Default.CrisisAlert,
                                contentDescription = "Coacción Pánico",
                                modifier = Modifier.size(36.dp),
                                tint = Color.White
                            )
                        }

                        Spacer(modifier = Modifier.height(14.dp))
                        // Any progress above 0 switches this text and the next, so they stay
                        // switched after a completed hold while progress remains at 1.
                        Text(
                            text = if (wipeProgress > 0f) "PURGANDO..." else "COACCIÓN\n(MANTENER)",
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.titleMedium.copy(
                                color = Color.White,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Black,
                                letterSpacing = 1.1.sp,
                                lineHeight = 18.sp
                            )
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        // toInt truncates, so a value just under 0.3 shows 29% rather than 30%.
                        // Size, weight and font family switch on the same test, so the percentage
                        // appears in bold monospace.
                        Text(
                            text = if (wipeProgress > 0f) "${(wipeProgress * 100).toInt()}%" else "Purga total de claves y auxilio silencioso",
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodySmall.copy(
                                color = Color.White.copy(alpha = 0.85f),
                                fontSize = if (wipeProgress > 0f) 13.sp else 10.sp,
                                fontWeight = if (wipeProgress > 0f) FontWeight.Bold else FontWeight.Normal,
                                fontFamily = if (wipeProgress > 0f) FontFamily.Monospace else FontFamily.Default,
                                lineHeight = 13.sp
                            )
                        )
                    }
                }

                // --- COLUMN RIGHT (W=1f): C-30, L-05, E-99 (Coordinates / Field Contact / Emergency) ---
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // 1. C-30: Coordenadas OK
                    TacticalActionButton(
                        code = "C-30",
                        desc = "COORD. OK",
                        icon = Icons.Default.Explore,
                        color = TacticalSurfaceCard,
                        enabled = !alert,
                        onClick = { onDispatch("C-30", "COORDENADAS CONFIRMADAS", false) },
                        modifier = Modifier
                            .weight(1f)
                            .testTag("action_c30")
                    )

                    // 2. L-05: Llegada
                    TacticalActionButton(
                        code = "L-05",
                        desc = "LLEGADA",
                        icon = Icons.Default.CheckCircleOutline,
                        color = TacticalSurfaceCard,
                        enabled = !alert,
                        onClick = { onDispatch("L-05", "ARRIBO A PUNTO DE CONTACTO", false) },
                        modifier = Modifier
                            .weight(1f)
                            .testTag("action_l05")
                    )

                    // 3. E-99: Emergencia
                    TacticalActionButton(
                        code = "E-99",
                        desc = "EMERGENCIA",
                        icon = Icons.Default.NotificationImportant,
                        color = Color(0xFFD84315), // Deep orange
                        enabled = !alert,
                        onClick = { onDispatch("E-99", "SOLICITUD DE REFUERZO INMEDIATO", true) },
                        modifier = Modifier
                            .weight(1f)
                            .testTag("action_e99")
                    )
                }
            }


        }
    }
}

/**
 * Draws one dispatch tile: an icon, the code and the description stacked in a rounded card. When
 * enabled is false, the card colour is drawn at half opacity and no tap detector is installed, so
 * taps are ignored. The caller's modifier is applied first, so its weight and test tag precede the
 * width, clip and background set here.
 */
@Composable
fun TacticalActionButton(
    code: String,
    desc: String,
    icon: ImageVector,
    color: Color,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // pointerInput comes before padding, so the whole tile reacts to taps, including its 4 dp
    // inner margin.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (enabled) color else color.copy(alpha = 0.5f))
            .border(1.dp, TacticalBorder, RoundedCornerShape(10.dp))
            .pointerInput(enabled) {
                // Keyed on enabled, so flipping it restarts this block; while disabled the block
                // returns at once and the tile has no gesture handling.
                if (enabled) {
                    detectTapGestures(onTap = { onClick() })
                }
            }
            .padding(4.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // desc serves both as the visible label and as the icon's accessibility description.
            Icon(
                imageVector = icon,
                contentDescription = desc,
                modifier = Modifier.size(24.dp),
                tint = TacticalTextWhite.copy(alpha = 0.85f)
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = code,
                style = MaterialTheme.typography.titleSmall.copy(
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
            )
            Text(
                text = desc,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall.copy(
                    color = TacticalTextMuted,
                    fontSize = 9.sp,
                    lineHeight = 11.sp
                )
            )
        }
    }
}

/**
 * Clock-based hold gesture: progress is elapsed wall-clock time divided by 1600 ms, written into a
 * MutableFloatState the caller owns, and onDuressWipe fires once when progress reaches 1. It
 * differs from the inline handler in DashboardScreen in two ways. Progress always goes back to 0
 * on release, even after a completed hold. Nothing is detected while isTransmitting is true. It
 * suspends as long as detectTapGestures keeps listening, so it has to run inside a pointerInput
 * block.
 */
internal suspend fun PointerInputScope.detectDuressHold(
    isTransmitting: Boolean,
    coroutineScope: CoroutineScope,
    onDuressWipe: () -> Unit,
    holdProgress: MutableFloatState
) {
    // When isTransmitting is true the function returns at once and leaves no gesture handling. The
    // flag is read again only if the enclosing pointerInput restarts, for example by being keyed
    // on it.
    if (!isTransmitting) {
        detectTapGestures(
            onPress = {
                val startTime = System.currentTimeMillis()
                var isExecuted = false
                val progressJob = coroutineScope.launch {
                    while (isActive) {
                        // Measured from the press start instead of counted in steps, so late
                        // delays do not stretch the hold: 800 ms gives 0.5, and 1600 ms or more is
                        // clamped to 1.
                        val elapsed = System.currentTimeMillis() - startTime
                        // Progress fills over 1.6 seconds of holding
                        val calculatedProgress = (elapsed / 1600f).coerceIn(0f, 1f)
                        
                        holdProgress.floatValue = calculatedProgress
                        
                        // isExecuted and the break below limit the callback to one call per press;
                        // each new press creates a fresh flag.
                        if (calculatedProgress >= 1f && !isExecuted) {
                            isExecuted = true
                            // Runs inside the job launched in the caller's coroutineScope, not in
                            // the gesture coroutine.
                            onDuressWipe()
                            break
                        }
                        // At this interval a full 1600 ms hold makes about 100 progress writes.
                        delay(16L) // 60 FPS equivalent precision refresh
                    }
                }
                
                try {
                    tryAwaitRelease()
                } finally {
                    // Cancelling a job that has already broken out after completion does nothing,
                    // so this step only affects early releases.
                    progressJob.cancel()
                    // Always resets, so after a completed hold the caller sees progress fall back
                    // to 0 once the finger lifts.
                    holdProgress.floatValue = 0f
                }
            }
        )
    }
}
