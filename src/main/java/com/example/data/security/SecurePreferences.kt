/*
 * Keeps operator identity, settings, license state and PIN hashes in one private SharedPreferences
 * file, with each property reading and writing its own key. Creating an instance loads the HMAC
 * secret into CryptoEngine, generating and storing one first if none exists. PINs are saved as
 * salted PBKDF2 hashes and checked by rehashing the entered PIN. purgeAllSecrets wipes the file
 * except device and license fields, then clears the CryptoEngine secret.
 */
package com.example.data.security

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Almacén de ajustes, identidad, licencia y hashes de PIN sobre SharedPreferences.
 */
class SecurePreferences(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(
        "nad_tactical_enclave_prefs",
        Context.MODE_PRIVATE
    )

    /**
     * prefs is declared above this block, so it is ready here. CryptoEngine gets the UTF-8 bytes
     * of the Base64 text, not the 32 raw random bytes, and each new instance sets the secret
     * again.
     */
    init {
        // Inicializar el secreto en memoria desde las preferencias
        CryptoEngine.setSecret(hmacSecret)
    }

    /**
     * After purgeAllSecrets this returns false, because the operator id and both PIN hashes are
     * removed.
     */
    val isConfigured: Boolean
        get() = operatorId.isNotBlank() && prefs.contains(KEY_REAL_PIN_HASH) && prefs.contains(KEY_DURESS_PIN_HASH)

    // --- Identidad del operador ---
    var operatorId: String
        get() = prefs.getString(KEY_OPERATOR_ID, "") ?: ""
        set(value) = prefs.edit().putString(KEY_OPERATOR_ID, value.trim()).apply()

    /**
     * Secreto HMAC. Se genera on-device (256 bits) y se guarda
     * en claro en las preferencias del dispositivo.
     */
    val hmacSecret: String
        get() {
            // Any stored value, even an empty string, is returned as is.
            val existing = prefs.getString(KEY_HMAC_SECRET, null)
            if (existing != null) return existing
            // 32 random bytes become 44 Base64 characters. apply() updates the in-memory map at
            // once, so the next read returns the same secret even before the disk write finishes.
            val raw = ByteArray(32).also { SecureRandom().nextBytes(it) }
            val generated = Base64.encodeToString(raw, Base64.NO_WRAP)
            prefs.edit().putString(KEY_HMAC_SECRET, generated).apply()
            return generated
        }

    // --- Configuración operativa ---
    var deadManIntervalSeconds: Int
        get() = prefs.getInt(KEY_DEAD_MAN_INTERVAL, DEFAULT_DEAD_MAN_INTERVAL)
        set(value) = prefs.edit().putInt(KEY_DEAD_MAN_INTERVAL, value).apply()

    /**
     * 0 is the value read when no deadline has been stored.
     */
    var deadManDeadline: Long
        get() = prefs.getLong(KEY_DEAD_MAN_DEADLINE, 0L)
        set(value) = prefs.edit().putLong(KEY_DEAD_MAN_DEADLINE, value).apply()

    var isOnDuty: Boolean
        get() = prefs.getBoolean(KEY_ON_DUTY, false)
        set(value) = prefs.edit().putBoolean(KEY_ON_DUTY, value).apply()

    var isGpsObfuscationEnabled: Boolean
        get() = prefs.getBoolean(KEY_GPS_OBFUSCATION, false)
        set(value) = prefs.edit().putBoolean(KEY_GPS_OBFUSCATION, value).apply()

    /**
     * Unlike the other flags, this one is true when unset.
     */
    var isShadowSensorEnabled: Boolean
        get() = prefs.getBoolean(KEY_SHADOW_SENSOR, true)
        set(value) = prefs.edit().putBoolean(KEY_SHADOW_SENSOR, value).apply()

    // --- Licencia ---
    var licenseKey: String
        get() = prefs.getString(KEY_LICENSE_KEY, "") ?: ""
        set(value) = prefs.edit().putString(KEY_LICENSE_KEY, value.trim()).apply()

    val deviceId: String
        get() {
            val existing = prefs.getString(KEY_DEVICE_ID, null)
            // A blank stored id is treated as missing and replaced with a new random UUID.
            if (!existing.isNullOrBlank()) return existing
            val generated = UUID.randomUUID().toString()
            prefs.edit().putString(KEY_DEVICE_ID, generated).apply()
            return generated
        }

    /** Objetivo del operador (máx. 80 caracteres). */
    var objetivo: String
        get() = prefs.getString(KEY_OBJETIVO, "") ?: ""
        set(value) = prefs.edit().putString(KEY_OBJETIVO, value.trim().take(80)).apply()

    // --- Estado de licencia ---
    var licenseSuspended: Boolean
        get() = prefs.getBoolean(KEY_LICENSE_SUSPENDED, false)
        set(value) = prefs.edit().putBoolean(KEY_LICENSE_SUSPENDED, value).apply()

    var licenseMessage: String
        get() = prefs.getString(KEY_LICENSE_MESSAGE, "") ?: ""
        set(value) = prefs.edit().putString(KEY_LICENSE_MESSAGE, value).apply()

    var licenseCheckedAt: Long
        get() = prefs.getLong(KEY_LICENSE_CHECKED_AT, 0L)
        set(value) = prefs.edit().putLong(KEY_LICENSE_CHECKED_AT, value).apply()

    // --- PINs del operador ---
    fun setPins(realPin: String, duressPin: String) {
        // Both hashes go through one editor, so they are applied together. Each PIN gets its own
        // salt, so equal PINs still give different stored strings.
        prefs.edit()
            .putString(KEY_REAL_PIN_HASH, hashPin(realPin))
            .putString(KEY_DURESS_PIN_HASH, hashPin(duressPin))
            .apply()
    }

    /**
     * With no stored hash, both checks return false for any PIN.
     */
    fun isRealPin(pin: String) = verifyPin(pin, prefs.getString(KEY_REAL_PIN_HASH, null))
    fun isDuressPin(pin: String) = verifyPin(pin, prefs.getString(KEY_DURESS_PIN_HASH, null))

    fun purgeAllSecrets() {
        // Values are read before the clear. Reading deviceId here also creates an id if none
        // exists, so one always survives the purge.
        val savedKey = licenseKey
        val savedSuspended = licenseSuspended
        val savedMessage = licenseMessage
        val savedDeviceId = deviceId
        val savedObjetivo = objetivo
        // The Android editor runs clear() before the puts, whatever their order. Everything else
        // is dropped, including the settings, licenseCheckedAt, the HMAC secret and the PIN
        // hashes.
        prefs.edit().clear()
            .putString(KEY_DEVICE_ID, savedDeviceId)
            .putString(KEY_OBJETIVO, savedObjetivo)
            .putString(KEY_LICENSE_KEY, savedKey)
            .putBoolean(KEY_LICENSE_SUSPENDED, savedSuspended)
            .putString(KEY_LICENSE_MESSAGE, savedMessage)
            .apply()
        // Until setSecret runs again, CryptoEngine uses the key passed to each call. The next
        // hmacSecret read generates a new secret, because the old one was cleared.
        CryptoEngine.purgeCryptographicState()
    }

    // --- Hash de PIN (salted PBKDF2) ---
    private fun hashPin(pin: String): String {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val hash = pbkdf2(pin, salt)
        // The stored format is "salt:hash". Base64 output never contains ':', so verifyPin's split
        // gives exactly two parts.
        return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP)
    }

    private fun verifyPin(pin: String, stored: String?): Boolean {
        if (stored.isNullOrBlank()) return false
        val parts = stored.split(":")
        // Malformed values fail the check instead of throwing at index access.
        if (parts.size != 2) return false
        val salt = Base64.decode(parts[0], Base64.NO_WRAP)
        val expected = Base64.decode(parts[1], Base64.NO_WRAP)
        // Arrays of different lengths compare as unequal.
        return MessageDigest.isEqual(pbkdf2(pin, salt), expected)
    }

    private fun pbkdf2(pin: String, salt: ByteArray): ByteArray {
        // 20,000 iterations with a 256-bit key length give a 32-byte hash. Changing either value
        // makes every stored PIN fail to verify.
        val spec = PBEKeySpec(pin.toCharArray(), salt, 20_000, 256)
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).encoded
    }

    companion object {
        const val PIN_LENGTH = 4
        /**
         * In seconds, so 900 is 15 minutes. It is the fallback for deadManIntervalSeconds.
         */
        const val DEFAULT_DEAD_MAN_INTERVAL = 900
        private const val KEY_OPERATOR_ID = "pref_operator_id"
        /**
         * Renaming any key leaves its old value unread. For this key, that means a new HMAC secret
         * would be generated.
         */
        private const val KEY_HMAC_SECRET = "pref_hmac_secret_v2"
        private const val KEY_DEAD_MAN_INTERVAL = "pref_dead_man_interval"
        private const val KEY_DEAD_MAN_DEADLINE = "pref_dead_man_deadline"
        private const val KEY_ON_DUTY = "pref_on_duty"
        private const val KEY_GPS_OBFUSCATION = "pref_gps_obfuscation_v2"
        private const val KEY_SHADOW_SENSOR = "pref_shadow_sensor"
        private const val KEY_LICENSE_KEY = "pref_license_key"
        private const val KEY_DEVICE_ID = "pref_device_id"
        private const val KEY_OBJETIVO = "pref_objetivo"
        private const val KEY_LICENSE_SUSPENDED = "pref_license_suspended"
        private const val KEY_LICENSE_MESSAGE = "pref_license_message"
        private const val KEY_LICENSE_CHECKED_AT = "pref_license_checked_at"
        private const val KEY_REAL_PIN_HASH = "pref_real_pin_hash"
        private const val KEY_DURESS_PIN_HASH = "pref_duress_pin_hash"
    }
}
