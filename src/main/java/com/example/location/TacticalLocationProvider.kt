/*
 * Obtains one location fix and wraps it in TacticalCoordinates, rounded to four decimals when
 * asked. getCurrentCoordinates waits up to 8 seconds for the fused provider. It then falls back to
 * a cached fix from the platform LocationManager, and finally returns 0,0 with hasFix false. Both
 * clients are created lazily on first use and kept for the provider's lifetime. formatLocation is
 * the only place that builds a result with hasFix true.
 */
package com.example.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/**
 * TacticalLocationProvider
 * Provides location data via Google Play services (FusedLocationProvider)
 * or falls back to the platform LocationManager.
 */
class TacticalLocationProvider(private val context: Context) {

    /**
     * If the Play services client can't be created, this null makes getFusedLocation resume with
     * null at once, so the legacy path is tried.
     */
    private val fusedClient: FusedLocationProviderClient? by lazy {
        try {
            LocationServices.getFusedLocationProviderClient(context)
        } catch (e: Exception) {
            null
        }
    }

    private val locationManager: LocationManager? by lazy {
        context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    }

    /**
     * Fetches a single up-to-date coordinate pair.
     * Optionally rounds the coordinates to reduce their precision.
     */
    suspend fun getCurrentCoordinates(
        obfuscate: Boolean = false,
        highAccuracy: Boolean = false
    ): TacticalCoordinates {
        return try {
            // Attempt primary Fused provider
            val result = withTimeoutOrNull(8000L) {
                // A null result means either a timeout or a fused failure, and both lead to the
                // legacy path. On timeout the inner coroutine is cancelled, which cancels the
                // fused request's token.
                getFusedLocation(highAccuracy)
            }
            if (result != null) {
                formatLocation(result, obfuscate)
            } else {
                // Secondary fallback to native LocationManager
                val legacy = getLegacyLocation()
                if (legacy != null) {
                    formatLocation(legacy, obfuscate)
                } else {
                    // Utterly offline or no locks
                    TacticalCoordinates(0.0, 0.0, obfuscate, 0f, false)
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that a cancelled caller stops instead of receiving a no-fix result.
            throw e
        } catch (e: Exception) {
            TacticalCoordinates(0.0, 0.0, obfuscate, 0f, false)
        }
    }

    /**
     * Requests a single current location from the fused provider; resumes with null on failure
     */
    @SuppressLint("MissingPermission")
    private suspend fun getFusedLocation(highAccuracy: Boolean): android.location.Location? {
        return suspendCancellableCoroutine { cont ->
            val client = fusedClient
            if (client == null) {
                cont.resume(null)
                return@suspendCancellableCoroutine
            }

            val cancellationTokenSource = CancellationTokenSource()
            // Ties coroutine cancellation, including the 8-second timeout, to the pending fused
            // request.
            cont.invokeOnCancellation {
                cancellationTokenSource.cancel()
            }

            client.getCurrentLocation(
                if (highAccuracy) Priority.PRIORITY_HIGH_ACCURACY else Priority.PRIORITY_BALANCED_POWER_ACCURACY,
                cancellationTokenSource.token
            ).addOnSuccessListener { location ->
                if (cont.isActive) {
                    // The isActive checks stop a late callback from resuming a continuation that
                    // was already cancelled.
                    cont.resume(location)
                }
            }.addOnFailureListener {
                if (cont.isActive) {
                    cont.resume(null)
                }
            }
        }
    }

    /**
     * Legacy fallback manager
     */
    @SuppressLint("MissingPermission")
    private fun getLegacyLocation(): android.location.Location? {
        val manager = locationManager ?: return null
        // Try GPS, network, then passive providers; a failing provider is skipped
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
        // The list order sets preference: the first enabled provider with a cached fix wins, even
        // if a later one holds a newer fix.
        for (p in providers) {
            try {
                if (manager.isProviderEnabled(p)) {
                    manager.getLastKnownLocation(p)?.let { return it }
                }
            } catch (ex: Exception) {
            }
        }
        return null
    }

    /**
     * Rounds coordinates to four decimal places when obfuscation is requested
     */
    private fun formatLocation(
        loc: android.location.Location,
        obfuscate: Boolean
    ): TacticalCoordinates {
        val rawLat = loc.latitude
        val rawLng = loc.longitude

        val finalLat = if (obfuscate) {
            // 4 decimal places gives roughly 11 meters precision
            String.format(Locale.US, "%.4f", rawLat).toDoubleOrNull() ?: rawLat
        } else {
            rawLat
        }

        val finalLng = if (obfuscate) {
            String.format(Locale.US, "%.4f", rawLng).toDoubleOrNull() ?: rawLng
        } else {
            rawLng
        }

        // accuracyMeters is copied unchanged from the fix, so it does not reflect the rounding.
        return TacticalCoordinates(
            latitude = finalLat,
            longitude = finalLng,
            isObfuscated = obfuscate,
            accuracyMeters = loc.accuracy,
            hasFix = true
        )
    }
}
