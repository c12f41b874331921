/*
 * Lazily creates one SecurePreferences and one TacticalRepository for the process, always from the
 * application context so no activity is retained. repository() builds the database, network client
 * and location provider and reuses preferences(), so both share one preferences instance.
 */
package com.example

import android.content.Context
import com.example.data.local.db.TacticalDatabase
import com.example.data.network.TacticalNetworkClient
import com.example.data.repository.TacticalRepository
import com.example.data.security.SecurePreferences
import com.example.location.TacticalLocationProvider

/**
 * Tiny service locator for the app-wide preferences and repository singletons.
 * `double-checked locking` keeps it lock-free in the common path after first init.
 */
object TacticalGraph {

    @Volatile private var prefs: SecurePreferences? = null
    @Volatile private var repo: TacticalRepository? = null

    fun preferences(context: Context): SecurePreferences {
        return prefs ?: synchronized(this) {
            prefs ?: SecurePreferences(context.applicationContext).also { prefs = it }
        }
    }

    fun repository(context: Context): TacticalRepository {
        return repo ?: synchronized(this) {
            // The second null check stops two threads that both passed the first check from each
            // building a repository. Calling preferences() here re-enters the same monitor, which
            // Kotlin/JVM locks allow.
            repo ?: run {
                val appCtx = context.applicationContext
                val db = TacticalDatabase.getDatabase(appCtx)
                TacticalRepository(
                    db.jamPacketDao(),
                    db.auditLogDao(),
                    preferences(appCtx),
                    TacticalNetworkClient(),
                    TacticalLocationProvider(appCtx)
                ).also { repo = it }
            }
        }
    }
}
