package com.example.data.repository

import com.example.data.local.db.AuditLogDao
import com.example.data.local.db.JamPacketDao
import com.example.data.local.model.AuditLogEntity
import com.example.data.local.model.JamPacketEntity
import com.example.data.network.Activacion
import com.example.data.network.LicenseCheck
import com.example.data.network.TacticalNetworkClient
import com.example.data.security.CryptoEngine
import com.example.data.security.SecurePreferences
import com.example.location.TacticalCoordinates
import com.example.location.TacticalLocationProvider
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Repositorio táctico: puente entre la capa de red ([TacticalNetworkClient]),
 * los protocolos de emergencia y la base local.
 *
 * ## Licencia
 * Si la clave no tiene licencia al día ([isLicenseSuspended]), los reportes
 * comunes NO se envían: el puesto guarda silencio. Las emergencias reales se
 * envían SIEMPRE.
 *
 * La validación de licencia es CLIENT-SIDE.
 *
 * ## Flujo de envío (reportes comunes)
 * 1. Genera la firma HMAC-SHA256 del payload.
 * 2. Envía vía [TacticalNetworkClient.sendNovedad].
 * 3. Si hay ÉXITO: registra el evento en el audit log local.
 * 4. Si hay FALLO: persiste el paquete en [JamPacketDao] para reenvío
 *    posterior (Jam Buffer) y registra en el audit log.
 * 5. Devuelve el resultado para que el ViewModel actualice la UI.
 */
class TacticalRepository(
    private val jamPacketDao: JamPacketDao,
    private val auditLogDao: AuditLogDao,
    private val securePreferences: SecurePreferences,
    private val networkClient: TacticalNetworkClient,
    private val locationProvider: TacticalLocationProvider,
) {
    companion object {
        // Códigos canónicos de los protocolos de emergencia.
        const val CODE_PANICO = "PANICO-VOLUMEN"
        /**
         * These values are matched in tituloLegible. Changing one changes which fixed title its
         * events get.
         */
        const val CODE_HOMBRE_MUERTO = "TIMEOUT-HOMBRE-MUERTO"
        const val CODE_COACCION = "CODE-RED-COACCION"
        const val CODE_PURGA = "PURGA-EMERGENCIA"
    }

    /** Flujo reactivo de paquetes en el buffer, para mostrar el contador en la UI. */
    val pendingPackets: Flow<List<JamPacketEntity>> = jamPacketDao.getPendingPackets()

    /** Cantidad de paquetes pendientes (para el contador del indicador de jammer). */
    val pendingPacketCount: Flow<Int> = jamPacketDao.getPendingCount()

    /** Flujo reactivo del log auditivo (libro de navegación digital). */
    val auditLogs: Flow<List<AuditLogEntity>> = auditLogDao.getAllLogs()

    /**
     * Mutex que serializa los flush del Jam Buffer. Evita el envío doble de
     * paquetes cuando se lanzan dos flush a la vez.
     */
    private val flushMutex = Mutex()

    init {
        // Identidad que se entrega a la capa de red:
        // clave de licencia + objetivo + deviceId.
        networkClient.identidad = {
            mapOf(
                "licenseKey" to securePreferences.licenseKey,
                "objetivo" to securePreferences.objetivo,
                "deviceId" to securePreferences.deviceId,
                "appId" to "nadTactical",
            )
        }
    }

    // ------------------------------------------------------------------ //
    //  Licencia de suscripción
    // ------------------------------------------------------------------ //

    /** Activa la app canjeando un código de 6 dígitos. */
    suspend fun activar(codigo: String): Activacion = withContext(Dispatchers.IO) {
        // Acepta "123456" o el QR completo "NADACT:123456".
        val limpio = codigo.trim().removePrefix("NADACT:").filter { it.isDigit() }
        // Only digits survive the cleanup. "NADACT:12-34-56" becomes "123456" and is accepted,
        // while a 5- or 7-digit input is rejected without a network call.
        if (limpio.length != 6) return@withContext Activacion.Error("El código tiene 6 números.")
        val resultado = networkClient.activar(limpio, securePreferences.deviceId, "1.4")
        if (resultado is Activacion.Ok) {
            securePreferences.licenseKey = resultado.licenseKey
            // A blank objetivo from the server keeps the previously stored one.
            if (resultado.objetivo.isNotBlank()) securePreferences.objetivo = resultado.objetivo
            securePreferences.licenseSuspended = false
            securePreferences.licenseMessage = ""
            // The returned suspension flag is ignored. The caller receives the Activacion result
            // regardless.
            refreshLicense() // sincroniza el estado inmediatamente
        }
        resultado
    }

    /** ¿La clave tiene la licencia suspendida? (según el último estado guardado) */
    fun isLicenseSuspended(): Boolean =
        securePreferences.licenseKey.isNotBlank() && securePreferences.licenseSuspended

    /**
     * Consulta el estado de la licencia y actualiza el caché seguro.
     * Devuelve `true` si la licencia está SUSPENDIDA.
     */
    suspend fun refreshLicense(): Boolean = withContext(Dispatchers.IO) {
        val key = securePreferences.licenseKey
        val params = mapOf(
            "deviceId" to securePreferences.deviceId,
            "objetivo" to securePreferences.objetivo,
            "guardia" to securePreferences.operatorId,
            "versionName" to "1.4",
        )
        // With no key, checkLicense is still called with an empty key, but its result is ignored.
        // The cached flag and message are reset and false is returned.
        if (key.isBlank()) {
            networkClient.checkLicense("", params)
            securePreferences.licenseSuspended = false
            securePreferences.licenseMessage = ""
            return@withContext false
        }
        // Tolera fallas de red y NO toca el caché: el último estado sirve offline.
        when (val estado = networkClient.checkLicense(key, params)) {
            is LicenseCheck.Licensed -> {
                securePreferences.licenseSuspended = false
                securePreferences.licenseMessage = ""
                securePreferences.licenseCheckedAt = System.currentTimeMillis()
            }
            is LicenseCheck.Suspended -> {
                securePreferences.licenseSuspended = true
                securePreferences.licenseMessage = estado.mensaje
                securePreferences.licenseCheckedAt = System.currentTimeMillis()
            }
            // On NetworkError, neither the flag, the message nor licenseCheckedAt changes. The
            // value returned below is the last stored state.
            LicenseCheck.NetworkError -> Unit // sin cobertura: no cambia nada
        }
        // The result is read back from the preferences, so it also covers the NetworkError case.
        isLicenseSuspended()
    }

    // ------------------------------------------------------------------ //
    //  Despacho de payloads tácticos
    // ------------------------------------------------------------------ //

    /**
     * Construye, firma y despacha un evento táctico vía
     * [TacticalNetworkClient.sendNovedad]. Las emergencias ignoran el corte
     * por suspensión.
     *
     * @param code canal, por ejemplo uno de [CODE_PANICO]/[CODE_HOMBRE_MUERTO]/
     *   [CODE_COACCION]/[CODE_PURGA].
     * @param isEmergency `true` → emergencia: se envía aunque la licencia
     *   esté suspendida y con coordenadas exactas.
     */
    suspend fun dispatchTacticalPayload(
        code: String,
        description: String,
        isEmergency: Boolean = false
    ): DispatchOutcome = withContext(Dispatchers.IO) {
        // Licencia suspendida ⇒ el puesto guarda silencio: no se envía nada.
        // Excepción: las emergencias reales (pánico / PURGA) siempre salen.
        if (!isEmergency && isLicenseSuspended()) {
            // Nothing is located or signed on this path, so coordinates are 0.0 and the short
            // signature is empty. isEmergency is false because only non-emergencies get here.
            auditLogDao.insertLog(
                AuditLogEntity(
                    eventCode = code,
                    description = "$description (no enviado: licencia suspendida)",
                    timestamp = DateTimeFormatter.ISO_INSTANT.format(Instant.now()),
                    status = "NO_ENVIADO_LICENCIA",
                    isEmergency = false,
                    latitude = 0.0,
                    longitude = 0.0,
                    signatureShort = ""
                )
            )
            // Nothing is written to the Jam Buffer here, so a later flush will never send this
            // report.
            return@withContext DispatchOutcome.Error(
                "Licencia suspendida: los reportes comunes no se envían. Las emergencias sí."
            )
        }

        // "SIN-ID" is used only in the payload and the packet. refreshLicense sends the raw
        // operatorId, even when it is blank.
        val operatorId = securePreferences.operatorId.ifBlank { "SIN-ID" }

        // Las alertas comunes incluyen ubicación aproximada si el ajuste
        // de privacidad lo tiene activo; las emergencias mandan coordenadas exactas.
        val obfuscate = !isEmergency && securePreferences.isGpsObfuscationEnabled
        val fix = locationProvider.getCurrentCoordinates(obfuscate, isEmergency)

        val now = Instant.now()
        val timestampStr = DateTimeFormatter.ISO_INSTANT.format(now)

        // Payload como NOVEDAD: el campo `detalle` consolida
        // descripción + operador + ubicación + hora.
        val novedad = buildNovedad(code, description, isEmergency, operatorId, fix, now)
        // The HMAC is computed over the exact JSON string. That same string is stored as
        // rawPayloadJson and resent verbatim by flushJamBuffer, so the signature keeps matching
        // the bytes.
        val signature = CryptoEngine.computeHmacSha256(novedad, securePreferences.hmacSecret)
        // A signature longer than 8 chars is cut to its first 8 plus "…". Shorter ones are kept
        // whole, so a 64-char value shows as 8 chars and an ellipsis.
        val signatureShort = if (signature.length > 8) signature.take(8) + "…" else signature

        // 2. Intento de envío
        val result = networkClient.sendNovedad(novedad)

        if (result.isSuccess) {
            // 3. Éxito
            auditLogDao.insertLog(
                AuditLogEntity(
                    eventCode = code,
                    description = description,
                    timestamp = timestampStr,
                    status = "TX_OK",
                    isEmergency = isEmergency,
                    latitude = fix.latitude,
                    longitude = fix.longitude,
                    signatureShort = signatureShort
                )
            )
            // getOrThrow cannot throw here because isSuccess was just checked.
            return@withContext DispatchOutcome.TxSuccess(code, result.getOrThrow())
        } else {
            // 4. Fallo → Jam Buffer (incluye ubicación y la firma ya calculada)
            val payloadBase64 = CryptoEngine.encodeBase64(novedad)
            val packet = JamPacketEntity(
                operatorId = operatorId,
                eventCode = code,
                description = description,
                latitude = fix.latitude,
                longitude = fix.longitude,
                isEmergency = isEmergency,
                rawPayloadJson = novedad,
                encodedPayload = payloadBase64,
                signature = signature,
                timestamp = timestampStr,
                status = "BUFFERED"
            )
            // The row id is returned in JammerBuffered so the caller can refer to the queued
            // packet.
            val insertedId = jamPacketDao.insertPacket(packet)

            // 5. Audit log del buffering
            auditLogDao.insertLog(
                AuditLogEntity(
                    eventCode = code,
                    description = "$description (sin señal: guardado para reenviar)",
                    timestamp = timestampStr,
                    status = "BUFFERED",
                    isEmergency = isEmergency,
                    latitude = fix.latitude,
                    longitude = fix.longitude,
                    signatureShort = signatureShort
                )
            )

            // A failure without an exception message is reported as "Sin conexión".
            val errorMessage = result.exceptionOrNull()?.message ?: "Sin conexión"
            return@withContext DispatchOutcome.JammerBuffered(code, insertedId, errorMessage)
        }
    }

    // ------------------------------------------------------------------ //
    //  Flush del Jam Buffer
    // ------------------------------------------------------------------ //

    /**
     * Reintenta el envío de todos los paquetes pendientes a la nube.
     * El paquete SOLO se borra de la base local si el envío tiene éxito.
     * Ante cualquier fallo, el paquete se conserva y se incrementa su
     * contador de reintentos, evitando pérdida de datos.
     *
     * Thread-safe: un [Mutex] impide dos flush simultáneos que enviarían el
     * mismo paquete por partida doble.
     *
     * Mientras la licencia esté suspendida, SOLO se vacían paquetes de
     * emergencia real: los reportes comunes quedan en la base local.
     */
    suspend fun flushJamBuffer(): FlushResult = withContext(Dispatchers.IO) {
        flushMutex.withLock {
            // The pending list is read once, inside the lock. Packets buffered while the loop runs
            // wait for the next flush.
            val paquetes = jamPacketDao.getPendingPacketsList()
            // The license state is read once per flush, so a change in the middle of a flush does
            // not apply until the next one.
            val licenciaSuspendida = isLicenseSuspended()
            var exitosos = 0
            var fallidos = 0

            for (paquete in paquetes) {
                // Con licencia cortada, solo las emergencias salen a la nube.
                if (licenciaSuspendida && !paquete.isEmergency) continue

                // Reenvía el payload guardado EXACTAMENTE como se construyó:
                // la firma ya está calculada sobre esos mismos bytes.
                val result = networkClient.sendNovedad(paquete.rawPayloadJson)

                if (result.isSuccess) {
                    // El servidor confirmó la recepción: recién entonces se
                    // elimina el paquete de la base local.
                    jamPacketDao.deletePacketById(paquete.id)
                    exitosos++
                    auditLogDao.insertLog(
                        AuditLogEntity(
                            eventCode = paquete.eventCode,
                            description = "Reenviado desde el buffer",
                            timestamp = DateTimeFormatter.ISO_INSTANT.format(Instant.now()),
                            status = "RETRIED_OK",
                            isEmergency = paquete.isEmergency,
                            latitude = paquete.latitude,
                            longitude = paquete.longitude,
                            signatureShort = paquete.signature.take(8) + "…"
                        )
                    )
                } else {
                    // Fallo: NO se borra el paquete; se incrementa el contador
                    // de reintentos para que la información nunca se pierda.
                    fallidos++
                    jamPacketDao.updatePacket(paquete.copy(retryCount = paquete.retryCount + 1))
                }
            }

            // FlushResult counts only packets actually attempted in this pass.
            FlushResult(transmittedCount = exitosos, failedCount = fallidos)
        }
    }

    // ------------------------------------------------------------------ //
    //  Protocolo de emergencia — Purga de contingencia (botón de borrado total)
    // ------------------------------------------------------------------ //

    /**
     * Ejecuta la purga táctica de emergencia:
     *  1. EXFILTRACIÓN (best-effort): despacha un último paquete marcado como
     *     emergencia ANTES de borrar nada. El borrado continúa aunque el
     *     envío falle.
     *  2. PURGA LOCAL: borra TODO el audit log de la base de datos Room.
     *  3. Destruye todos los secretos guardados en [SecurePreferences].
     */
    suspend fun executeDuressWipe() {
        // Order matters here. dispatchTacticalPayload reads operatorId, hmacSecret and the license
        // key, so it must run before purgeAllSecrets. clearAll also deletes the audit entry the
        // dispatch just wrote. The Jam Buffer is not cleared, so a failed alert stays queued.
        withContext(Dispatchers.IO) {
            // 1. Exfiltración: best-effort. El resultado se ignora a propósito:
            // lo importante es borrar todo a continuación.
            dispatchTacticalPayload(
                code = CODE_PURGA,
                description = "El operador ejecutó la PURGA de emergencia desde el panel de la app",
                isEmergency = true
            )

            // 2. Purga local del audit log.
            auditLogDao.clearAll()

            // 3. Borrado de las preferencias y secretos.
            securePreferences.purgeAllSecrets()
        }
    }

    // ------------------------------------------------------------------ //
    //  Protocolo de emergencia — Autenticación silenciosa bajo coacción
    // ------------------------------------------------------------------ //

    /**
     * Protocolo de autenticación silenciosa bajo coacción: exfiltra un aviso
     * de emergencia y purga el historial de auditoría local.
     *
     * Las credenciales reales (licencia, HMAC, objetivo) NO se tocan acá: a
     * diferencia de la PURGA explícita, este protocolo mantiene la app
     * operativa.
     */
    suspend fun fireSilentDuressAuth() {
        // clearAll runs after the dispatch and removes its TX_OK or BUFFERED entry. A buffered
        // packet survives in the Jam Buffer for a later flush.
        withContext(Dispatchers.IO) {
            // Best-effort, igual que la PURGA: el resultado del envío se ignora.
            dispatchTacticalPayload(
                code = CODE_COACCION,
                description = "El operador ingresó el PIN de coacción: posible amenaza o toma de rehén. La app muestra una pantalla señuelo.",
                isEmergency = true
            )
            // Purga local del historial de la sesión — sin alertas visibles.
            auditLogDao.clearAll()
        }
    }

    // ------------------------------------------------------------------ //
    //  Protocolo de emergencia — Hombre muerto (check-in expirado)
    // ------------------------------------------------------------------ //

    /**
     * Se dispara cuando vence el intervalo del Dead Man's Switch sin check-in.
     */
    suspend fun fireDeadManExpired(): DispatchOutcome = withContext(Dispatchers.IO) {
        val description = "El operador no confirmó su check-in dentro del intervalo configurado " +
            "(${securePreferences.deadManIntervalSeconds / 60} min)"
        dispatchTacticalPayload(CODE_HOMBRE_MUERTO, description, isEmergency = true)
    }

    // ------------------------------------------------------------------ //
    //  Protocolo de emergencia — Pulsaciones de la tecla de bajar volumen
    // ------------------------------------------------------------------ //

    /**
     * Punto de entrada del trigger de emergencia de HARDWARE (pulsaciones
     * seguidas de VOLUME_DOWN). Dos acciones, best-effort:
     *  1. EXFILTRACIÓN — coordenadas exactas + audit log (si hay red se envía
     *     de inmediato; si no, queda en el Jam Buffer).
     *  2. PURGA LOCAL — borra el historial de auditoría de Room.
     *
     * A diferencia de la PURGA explícita de [executeDuressWipe], este protocolo
     * NO toca las llaves criptográficas ni la licencia.
     */
    suspend fun triggerHardwareDuressPanic() {
        // The outcome is discarded on purpose. If sending fails, the packet is already in the Jam
        // Buffer before clearAll wipes the audit log.
        withContext(Dispatchers.IO) {
            // 1. Exfiltración con coordenadas exactas; el resultado (outcome) se
            // ignora a propósito.
            dispatchTacticalPayload(
                code = CODE_PANICO,
                description = "Pánico silencioso: 4 pulsaciones seguidas de la tecla de bajar volumen",
                isEmergency = true
            )
            // 2. Purga local del historial de auditoría.
            auditLogDao.clearAll()
        }
    }

    // ------------------------------------------------------------------ //
    //  Helpers privados
    // ------------------------------------------------------------------ //

    /**
     * Arma la NOVEDAD como JSON. El `detalle` consolida todo el contexto
     * (descripción, operador, ubicación, hora).
     */
    private fun buildNovedad(
        eventCode: String,
        description: String,
        isEmergency: Boolean,
        operatorId: String,
        fix: TacticalCoordinates,
        now: Instant
    ): String {
        // fecha and hora use the device time zone, while the audit timestamp is ISO_INSTANT in
        // UTC. createdAt carries the same instant as epoch millis, independent of zone.
        val zone = ZoneId.systemDefault()
        val fecha = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(zone).format(now)
        val hora = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(zone).format(now)
        // The id is "tac" followed by the epoch millis and a draw from 1000 to 9998, because the
        // upper bound of nextInt is exclusive. For example, 1234 ms with a draw of 5678 gives
        // "tac12345678". Two events in the same millisecond differ only by that draw.
        val id = "tac${now.toEpochMilli()}${Random.nextInt(1000, 9999)}"

        val ubicacion = if (fix.hasFix) {
            // Locale.US forces '.' as the decimal mark. Under a comma locale the coordinate pair
            // would read "1,5,2,5" and could not be split. %.6f keeps about 0.1 m of latitude, and
            // %.0f rounds the accuracy, so 12.7 prints as "13".
            String.format(
                Locale.US,
                "https://maps.google.com/?q=%.6f,%.6f (precisión %.0f m%s)",
                fix.latitude, fix.longitude, fix.accuracyMeters,
                if (fix.isObfuscated) ", redondeada" else ""
            )
        } else {
            "sin posición GPS disponible en el momento del envío"
        }

        val detalle = buildString {
            append(description)
            append("\nOperador: ").append(operatorId)
            append("\nUbicación: ").append(ubicacion)
            append("\nHora del evento: ").append(fecha).append(' ').append(hora)
            append("\nCódigo: ").append(eventCode)
            append("\nOrigen: NAD Tactical")
        }

        return JSONObject().apply {
            put("id", id)
            put("fecha", fecha)
            put("hora", hora)
            put("tipo", if (isEmergency) "EMERGENCIA" else "Tactical")
            put("titulo", tituloLegible(eventCode, description))
            put("detalle", detalle)
            put("guardiaResponsable", operatorId)
            put("prioridad", if (isEmergency) "Alta" else "Media")
            put("createdAt", now.toEpochMilli())
        }.toString()
    }

    /** Título corto y legible para el dashboard. */
    private fun tituloLegible(eventCode: String, description: String): String = when (eventCode) {
        // Known codes get a fixed title. Any other code falls back to the code plus the first 80
        // chars of the description.
        CODE_HOMBRE_MUERTO -> "HOMBRE MUERTO — sin respuesta del operador"
        CODE_PURGA -> "PURGA DE EMERGENCIA — operador comprometido"
        CODE_COACCION -> "COACCIÓN — PIN de emergencia"
        CODE_PANICO -> "PÁNICO — botón de volumen"
        else -> "$eventCode — ${description.take(80)}"
    }
}
