package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.TacticalGraph
import com.example.data.local.model.AuditLogEntity
import com.example.data.local.model.JamPacketEntity
import com.example.data.network.Activacion
import com.example.data.repository.DispatchOutcome
import com.example.data.security.SecurePreferences
import com.example.location.TacticalCoordinates
import com.example.location.TacticalLocationProvider
import com.example.sensor.TacticalSensorManager
import com.example.service.GuardService
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn

class TacticalViewModel(application: Application) : AndroidViewModel(application) {

    val securePreferences = TacticalGraph.preferences(application)
    private val locationProvider = TacticalLocationProvider(application)
    private val sensorManager = TacticalSensorManager(application)
    val repository = TacticalGraph.repository(application)

    // Application Control State Machine screen: AUTH, DASHBOARD, DECOY, SETUP
    private val _currentScreen = MutableStateFlow(
        if (securePreferences.isConfigured) AppScreen.AUTH else AppScreen.SETUP
    )
    val currentScreen: StateFlow<AppScreen> = _currentScreen.asStateFlow()

    // Dynamic readouts
    private val _statusLine = MutableStateFlow("CONECTADO A PLATAFORMA NAD")
    val statusLine: StateFlow<String> = _statusLine.asStateFlow()

    private val _isTransmitting = MutableStateFlow(false)
    val isTransmitting: StateFlow<Boolean> = _isTransmitting.asStateFlow()

    private val _isShadowMode = MutableStateFlow(false)
    val isShadowMode: StateFlow<Boolean> = _isShadowMode.asStateFlow()

    private val _secondsRemaining = MutableStateFlow(securePreferences.deadManIntervalSeconds)
    val secondsRemaining: StateFlow<Int> = _secondsRemaining.asStateFlow()

    private val _currentCoordinates = MutableStateFlow(TacticalCoordinates(0.0, 0.0))
    val currentCoordinates: StateFlow<TacticalCoordinates> = _currentCoordinates.asStateFlow()

    // Dialog visibility toggles
    private val _showCommsLog = MutableStateFlow(false)
    val showCommsLog: StateFlow<Boolean> = _showCommsLog.asStateFlow()

    private val _showJamBuffer = MutableStateFlow(false)
    val showJamBuffer: StateFlow<Boolean> = _showJamBuffer.asStateFlow()

    private val _showTacticalMap = MutableStateFlow(false)
    val showTacticalMap: StateFlow<Boolean> = _showTacticalMap.asStateFlow()

    private val _showSettings = MutableStateFlow(false)
    val showSettings: StateFlow<Boolean> = _showSettings.asStateFlow()

    private val _showCustomEventDialog = MutableStateFlow(false)
    val showCustomEventDialog: StateFlow<Boolean> = _showCustomEventDialog.asStateFlow()

    private val _showConvoyCheck = MutableStateFlow(false)
    val showConvoyCheck: StateFlow<Boolean> = _showConvoyCheck.asStateFlow()

    // Side effects
    private val _uiEvents = MutableSharedFlow<UiEvent>()
    /**
     * A MutableSharedFlow with no replay or buffer drops events emitted while nothing is
     * collecting, so toasts and haptics are only delivered while the UI is collecting.
     */
    val uiEvents = _uiEvents.asSharedFlow()

    // Streams
    val pendingPackets: StateFlow<List<JamPacketEntity>> = repository.pendingPackets
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val pendingCount: StateFlow<Int> = repository.pendingPacketCount
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    val auditLogs: StateFlow<List<AuditLogEntity>> = repository.auditLogs
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // --- Licencia ---
    // Estado de suspensión de la licencia: se refresca cada 6 h mientras corre la UI.
    private val _licenseState = MutableStateFlow(currentLicenseState())
    val licenseState: StateFlow<LicenseState> = _licenseState.asStateFlow()

    // Si el dispositivo todavía no tiene código de activación, conviene mostrar la pantalla de alta.
    private val _mostrarActivacion = MutableStateFlow(securePreferences.licenseKey.isBlank())
    val mostrarActivacion: StateFlow<Boolean> = _mostrarActivacion.asStateFlow()

    private var deadManJob: Job? = null

    init {
        // Revalida la licencia cada 6 h en segundo plano y refresca el estado.
        viewModelScope.launch {
            while (isActive) {
                repository.refreshLicense()
                _licenseState.value = currentLicenseState()
                // The first check runs as soon as the ViewModel starts; later checks run every 6 h
                // (21600000 ms) until the scope is cancelled.
                delay(LICENSE_CHECK_INTERVAL_MS)
            }
        }
        // Resume dead-man if already on duty
        if (securePreferences.isOnDuty && securePreferences.deadManDeadline > 0L) {
            startCountdown()
        }

        // Reactive event loop listening to Face Down triggers (Shadow Mode)
        viewModelScope.launch {
            sensorManager.isFaceDown().collect { isFaceDown ->
                if (isFaceDown && securePreferences.isShadowSensorEnabled) {
                    // Shadow mode is only entered from the dashboard. The sensor never turns it
                    // off; only toggleShadowMode does.
                    if (_currentScreen.value == AppScreen.DASHBOARD) {
                        _isShadowMode.value = true
                    }
                }
            }
        }
    }

    companion object {
        // Re-chequeo de suspensión cada 6 horas mientras la app está abierta.
        private const val LICENSE_CHECK_INTERVAL_MS = 6L * 60 * 60 * 1000
    }

    private fun currentLicenseState(): LicenseState = LicenseState(
        repository.isLicenseSuspended(),
        securePreferences.licenseMessage
    )

    /** Revalida la licencia y refresca el estado de bloqueo de la UI. */
    fun refreshLicense() {
        viewModelScope.launch {
            repository.refreshLicense()
            _licenseState.value = currentLicenseState()
        }
    }

    // --- Activación con código (onboarding) ---

    /** Pide mostrar la pantalla de activación. */
    fun abrirActivacion() { _mostrarActivacion.value = true }

    /** Omite la activación por ahora. */
    fun posponerActivacion() { _mostrarActivacion.value = false }

    /** Canjea un código de activación. Devuelve null si fue bien, o un mensaje de error para mostrar. */
    suspend fun activar(codigo: String): String? = when (val r = repository.activar(codigo)) {
        is Activacion.Ok -> {
            // A successful activation only refreshes the license state; whether the activation
            // screen is shown is left unchanged.
            _licenseState.value = currentLicenseState()
            null
        }
        is Activacion.Error -> r.mensaje
    }

    /**
     * Cambia la licencia manualmente y la revalida enseguida.
     */
    fun saveLicenseKey(key: String) {
        securePreferences.licenseKey = key
        if (key.isBlank()) {
            // Sin licencia: borra cualquier bloqueo guardado.
            securePreferences.licenseSuspended = false
            securePreferences.licenseMessage = ""
        }
        _licenseState.value = currentLicenseState()
        // The asynchronous revalidation may replace the state that was just set.
        refreshLicense()
    }

    fun startSensors() {
        if (securePreferences.isShadowSensorEnabled) {
            sensorManager.startListening()
        }
        updateLocation()
    }

    fun stopSensors() {
        sensorManager.stopListening()
    }

    fun updateLocation() {
        viewModelScope.launch {
            _currentCoordinates.value = locationProvider.getCurrentCoordinates(securePreferences.isGpsObfuscationEnabled)
        }
    }

    fun completeSetup(operatorId: String, realPin: String, duressPin: String, intervalSeconds: Int): String? {
        // Valida el onboarding y, solo si todo está perfecto, deja la app configurada y
        // manda al operador a iniciar sesión. Devuelve null si salió bien, o el mensaje
        // de error si hay algo mal cargado (para mostrarle qué corregir sin trabarlo).
        val id = operatorId.trim()
        // The ID is trimmed first, so padding spaces do not count toward the 3-character minimum.
        if (id.length < 3) return "Ingresá tu ID de operador (mínimo 3 caracteres)."
        if (realPin.length != SecurePreferences.PIN_LENGTH || !realPin.all { it.isDigit() }) return "El PIN debe tener 4 números."
        if (duressPin.length != SecurePreferences.PIN_LENGTH || !duressPin.all { it.isDigit() }) return "El PIN de coacción debe tener 4 números."
        if (realPin == duressPin) return "El PIN de coacción tiene que ser distinto del PIN normal."

        securePreferences.operatorId = id
        securePreferences.setPins(realPin, duressPin)
        securePreferences.deadManIntervalSeconds = intervalSeconds
        // Sale de la configuración y entra a iniciar sesión con los PINs recién cargados.
        _currentScreen.value = AppScreen.AUTH
        return null
    }

    fun evaluatePin(pin: String) {
        // The real PIN is checked first. completeSetup rejects equal PINs, so a given entry can
        // only match one of the two.
        if (securePreferences.isRealPin(pin)) {
            // Success validation
            viewModelScope.launch {
                _uiEvents.emit(UiEvent.TriggerHaptic)
            }
            _currentScreen.value = AppScreen.DASHBOARD
            startDeadManSwitch()
            startSensors()
            _statusLine.value = "CONECTADO A PLATAFORMA NAD"
        } else if (securePreferences.isDuressPin(pin)) {
            // Duress PIN entered -> land on disguise decoy and trigger silent alert
            _currentScreen.value = AppScreen.DECOY
            GuardService.iniciar(getApplication())
            // Fire auth duress alarm silently under the hood
            viewModelScope.launch {
                repository.fireSilentDuressAuth()
            }
        } else {
            // Incorrect PIN
            viewModelScope.launch {
                _uiEvents.emit(UiEvent.TriggerHeavyHaptic)
                _uiEvents.emit(UiEvent.ShowToast("CREDENCIAL INVÁLIDA", true))
            }
        }
    }

    fun startDeadManSwitch() {
        securePreferences.isOnDuty = true
        // The multiplication is done in Long so long intervals cannot overflow Int. Example: 300 s
        // gives a deadline of now + 300000 ms.
        securePreferences.deadManDeadline = System.currentTimeMillis() + securePreferences.deadManIntervalSeconds * 1000L
        
        // Start the guard service
        GuardService.iniciar(getApplication())
        startCountdown()
    }

    private fun startCountdown() {
        // Cancels any earlier loop so that two loops never write to the same readout.
        deadManJob?.cancel()
        deadManJob = viewModelScope.launch {
            while (isActive) {
                // Remaining time is read from the persisted deadline on every tick, so the
                // countdown stays correct after the process restarts. Integer division truncates
                // toward zero: with 300 s left, 0.5 s past the deadline still gives 0 and counts
                // as expired.
                val remaining = ((securePreferences.deadManDeadline - System.currentTimeMillis()) / 1000).toInt()
                _secondsRemaining.value = remaining.coerceAtLeast(0)

                // The loop keeps running after expiry, so this status is written again every
                // second until the countdown is cancelled or restarted.
                if (remaining <= 0) {
                    // Deadline passed without a check-in
                    _statusLine.value = "SIN CHECK-IN: ALERTA DE HOMBRE MUERTO ENVIADA"
                }
                delay(1000)
            }
        }
    }

    fun resetDeadManSwitch() {
        // A new deadline is persisted before the check-in is reported, so the guard service sees
        // the extended schedule.
        startDeadManSwitch() // Resets counter to current tactical schedule
        GuardService.checkIn(getApplication()) // Report the check-in to the guard service
        _statusLine.value = "CHECK-IN OPERADOR CONFIRMADO"
        viewModelScope.launch {
            _uiEvents.emit(UiEvent.TriggerHaptic)
        }
    }

    fun dispatchTacticalPayload(code: String, description: String, isEmergency: Boolean = false) {
        // This check and the flag set below both run on the caller's thread before the launch, so
        // a second tap during a transmission is ignored.
        if (_isTransmitting.value) return

        _isTransmitting.value = true
        _statusLine.value = "TRANSMITIENDO: $code..."

        viewModelScope.launch {
            _uiEvents.emit(UiEvent.TriggerHaptic)

            val outcome = repository.dispatchTacticalPayload(code, description, isEmergency)

            when (outcome) {
                is DispatchOutcome.TxSuccess -> {
                    _statusLine.value = "ENVIADO A PLATAFORMA: $code"
                    _uiEvents.emit(UiEvent.ShowToast("Enviado al panel: $code"))
                }
                is DispatchOutcome.JammerBuffered -> {
                    _statusLine.value = "SIN SEÑAL: GUARDADO PARA REENVIAR ($code)"
                    _uiEvents.emit(UiEvent.ShowToast("Sin señal: quedó guardado y se reenvía solo (#${outcome.packetId})"))
                    // Make sure the guard service is running
                    GuardService.iniciar(getApplication())
                }
                is DispatchOutcome.Error -> {
                    _statusLine.value = "ERROR RED ($code)"
                    _uiEvents.emit(UiEvent.ShowToast("Error: ${outcome.message}", true))
                }
            }

            // Cleared only after the outcome has been shown, so the next dispatch cannot overwrite
            // this status line while it is still being set.
            _isTransmitting.value = false
            updateLocation() // Refresh location after transmitting
        }
    }

    fun executeDuressWipe() {
        deadManJob?.cancel()
        viewModelScope.launch {
            _uiEvents.emit(UiEvent.TriggerHeavyHaptic)
            _statusLine.value = "PURGA EJECUTADA"
            
            // Off duty is set before the wipe. The app then returns to setup because it has to be
            // configured again.
            securePreferences.isOnDuty = false
            repository.executeDuressWipe()
            
            // Start the guard service again
            GuardService.iniciar(getApplication())
            
            _uiEvents.emit(UiEvent.ShowToast("Alerta enviada y datos borrados. Hay que volver a configurar la app.", true))
            _currentScreen.value = AppScreen.SETUP
        }
    }

    fun flushJamBuffer() {
        viewModelScope.launch {
            _uiEvents.emit(UiEvent.TriggerHaptic)
            val result = repository.flushJamBuffer()
            // If some packets were sent and others failed, only the sent count is reported.
            if (result.transmittedCount > 0) {
                _statusLine.value = "BUFFER: ${result.transmittedCount} TX OK"
                _uiEvents.emit(UiEvent.ShowToast("Buffer vaciado: ${result.transmittedCount} transmitidos"))
            } else if (result.failedCount > 0) {
                _statusLine.value = "SIGUE SIN SEÑAL: ${result.failedCount} EN COLA"
                _uiEvents.emit(UiEvent.ShowToast("Sin conexión: ${result.failedCount} siguen guardados y se reintentan solos", true))
            } else {
                _uiEvents.emit(UiEvent.ShowToast("Buffer vacío"))
            }
        }
    }

    fun toggleShadowMode(enable: Boolean) {
        _isShadowMode.value = enable
    }

    fun lockEnclave() {
        // Lock the app but keep the operator on duty
        deadManJob?.cancel()
        stopSensors()
        _currentScreen.value = AppScreen.AUTH
        _statusLine.value = "APP BLOQUEADA — TURNO ACTIVO"
    }

    fun endShift() {
        // Deactivate the dead-man switch and go back to login
        securePreferences.isOnDuty = false
        // A zero deadline is what stops init from resuming the countdown.
        securePreferences.deadManDeadline = 0L
        deadManJob?.cancel()
        stopSensors()
        _currentScreen.value = AppScreen.AUTH
        _statusLine.value = "TURNO FINALIZADO"
        viewModelScope.launch {
             _uiEvents.emit(UiEvent.ShowToast("Turno finalizado: se desactivó el hombre muerto"))
        }
    }

    fun exitDecoy() {
        _currentScreen.value = if (securePreferences.isConfigured) AppScreen.AUTH else AppScreen.SETUP
    }

    fun triggerHardwarePanic() {
        // Hardware panic: leave the current screen and fire the silent panic alert
        _currentScreen.value = if (securePreferences.isConfigured) AppScreen.AUTH else AppScreen.SETUP
        GuardService.iniciar(getApplication())
        viewModelScope.launch {
            repository.triggerHardwareDuressPanic()
        }
    }

    fun setDialog(
        showCommsLog: Boolean? = null,
        showJamBuffer: Boolean? = null,
        showTacticalMap: Boolean? = null,
        showSettings: Boolean? = null,
        showCustomEvent: Boolean? = null,
        showConvoyCheck: Boolean? = null
    ) {
        // A null argument leaves that dialog unchanged, so callers pass only the flags they want
        // to change.
        showCommsLog?.let { _showCommsLog.value = it }
        showJamBuffer?.let { _showJamBuffer.value = it }
        showTacticalMap?.let { _showTacticalMap.value = it }
        showSettings?.let { _showSettings.value = it }
        showCustomEvent?.let { _showCustomEventDialog.value = it }
        showConvoyCheck?.let { _showConvoyCheck.value = it }
    }

    override fun onCleared() {
        super.onCleared()
        deadManJob?.cancel()
        // The sensor listener is not a coroutine, so cancelling viewModelScope does not stop it.
        // It has to be stopped here explicitly.
        sensorManager.stopListening()
    }
}
