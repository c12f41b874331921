/*
 * Sends JSON by HTTP POST to three endpoints and turns each reply into a result value. Every
 * public call goes through post, which adds the identidad headers, writes the body in UTF-8 and
 * returns the status code and body text. Each public method catches any exception and returns a
 * failure value instead of throwing. Calls block the calling thread for up to the connect and read
 * timeouts.
 */
package com.example.data.network

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Cliente HTTP de la plataforma de monitoreo: novedades, activación y licencia.
 *
 * La URL base es un ajuste: la propiedad de sistema [BASE_URL_PROPERTY], o [DEFAULT_BASE_URL].
 */
class TacticalNetworkClient {

    /** Identidad del equipo (licencia, objetivo, deviceId…); viaja como cabeceras `X-…`. */
    var identidad: () -> Map<String, String> = { emptyMap() }

    private val baseUrl: String
        get() = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL).trimEnd('/')

    /** Envía la novedad tal cual (la firma HMAC se calculó sobre estos bytes). */
    fun sendNovedad(json: String): Result<ServerAck> = try {
        // On a 2xx reply, a blank body is treated as {} and the status defaults to "OK". A
        // non-JSON body throws and is reported as a connection failure.
        val (code, body) = post("/api/novedades", json)
        if (code in 200..299) {
            Result.success(ServerAck(code, JSONObject(body.ifBlank { "{}" }).optString("status", "OK")))
        } else {
            Result.failure(IOException("La plataforma respondió HTTP $code"))
        }
    } catch (e: Exception) {
        Result.failure(IOException("Sin conexión con la plataforma: ${e.message}", e))
    }

    /** Canjea un código de activación por las credenciales del equipo. */
    fun activar(codigo: String, deviceId: String, versionName: String): Activacion = try {
        val pedido = JSONObject().put("codigo", codigo).put("deviceId", deviceId).put("versionName", versionName)
        val (code, body) = post("/api/activar", pedido.toString())
        val r = JSONObject(body.ifBlank { "{}" })
        // Success needs both a 2xx code and a nonblank licenseKey. A 200 reply without a key gives
        // the server's mensaje, or "No se pudo activar (HTTP 200)."
        if (code in 200..299 && r.optString("licenseKey").isNotBlank()) {
            Activacion.Ok(r.getString("licenseKey"), r.optString("objetivo"), r.optString("guardia"), r.optString("nombreEmpresa"))
        } else {
            Activacion.Error(r.optString("mensaje").ifBlank { "No se pudo activar (HTTP $code)." })
        }
    } catch (e: Exception) {
        // This catch also handles a malformed response body, so the user sees the no-connection
        // message in that case too.
        Activacion.Error("Sin conexión con la plataforma. Probá de nuevo con señal.")
    }

    /** Consulta si la clave tiene la licencia vigente. */
    fun checkLicense(key: String, params: Map<String, String>): LicenseCheck = try {
        val pedido = JSONObject(params).put("licenseKey", key)
        val (code, body) = post("/api/licencia", pedido.toString())
        // A blank body has no {} fallback here, so an empty reply throws and ends as NetworkError.
        val r = JSONObject(body)
        when {
            // The status code is checked first, so a non-2xx reply counts as NetworkError even if
            // its body says activa.
            code !in 200..299 -> LicenseCheck.NetworkError
            r.optBoolean("activa") -> LicenseCheck.Licensed
            else -> LicenseCheck.Suspended(r.optString("mensaje"))
        }
    } catch (e: Exception) {
        LicenseCheck.NetworkError
    }

    private fun post(path: String, json: String): Pair<Int, String> {
        val conn = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // The function is called on every request. An entry deviceId=abc is sent as the header
            // X-deviceId: abc.
            identidad().forEach { (k, v) -> conn.setRequestProperty("X-$k", v) }
            conn.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // From 400 upward the error stream is read instead of the input stream. If that stream
            // is null, the body is "".
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            return code to (stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "")
        } finally {
            // The connection is released even when writing or reading throws.
            conn.disconnect()
        }
    }

    companion object {
        const val BASE_URL_PROPERTY = "nad.platform.url"
        const val DEFAULT_BASE_URL = "https://www.centinela.example"
        /**
         * The same 5000 ms limit applies to connecting and to reading.
         */
        private const val TIMEOUT_MS = 5000
    }
}
