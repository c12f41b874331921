package com.example.data.security

import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * CryptoEngine (in-memory). Guarda el secreto HMAC solo EN MEMORIA y ofrece
 * HMAC-SHA256 en hex y codificación Base64.
 */
object CryptoEngine {

    private const val HMAC_SHA256 = "HmacSHA256"

    private var inMemorySecret: ByteArray? = null

    /** Inicializa el secreto EN MEMORIA. */
    fun setSecret(secret: String) {
        inMemorySecret = secret.toByteArray(StandardCharsets.UTF_8)
    }

    /** HMAC-SHA256 en hex usando el secreto EN MEMORIA (o el pasado). */
    fun computeHmacSha256(rawJson: String, secretKey: String): String {
        // The in-memory secret wins. secretKey is used only when no secret is set, for example
        // after purgeCryptographicState.
        val keyBytes = inMemorySecret ?: secretKey.toByteArray(StandardCharsets.UTF_8)
        val mac = Mac.getInstance(HMAC_SHA256)
        mac.init(SecretKeySpec(keyBytes, HMAC_SHA256))
        val bytes = mac.doFinal(rawJson.toByteArray(StandardCharsets.UTF_8))
        // Each byte becomes two lowercase hex digits, so the 32-byte SHA-256 MAC gives 64
        // characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /** Base64 (NO_WRAP) de un JSON. */
    fun encodeBase64(input: String): String =
        Base64.encodeToString(input.toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP)

    fun decodeBase64(base64: String): String =
        String(Base64.decode(base64, Base64.DEFAULT), StandardCharsets.UTF_8)

    /**
     * Sobrescribe el secreto en memoria (aleatorio y luego ceros) y lo descarta.
     */
    fun purgeCryptographicState() {
        inMemorySecret?.let {
            // This overwrites the same array that inMemorySecret refers to, before the reference
            // is dropped.
            SecureRandom().nextBytes(it)
            it.fill(0)
        }
        inMemorySecret = null
    }
}
