package com.example.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.example.TacticalGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Servicio de guardia en primer plano: vigila el plazo del hombre muerto persistido y reenvía
 * solo el Jam Buffer mientras haya paquetes esperando. Se detiene fuera de turno sin pendientes.
 */
class GuardService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var loop: Job? = null

    /** Último plazo ya reportado como vencido, para avisar una sola vez por plazo. */
    @Volatile private var reportedDeadline = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Guardia activa", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
            .setContentTitle("NAD Tactical")
            .setContentText("Guardia activa: hombre muerto y reenvío de alertas")
            .setOngoing(true)
            .build()
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, notification,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Un check-in trae un plazo nuevo: un vencimiento posterior se vuelve a reportar.
        if (intent?.action == ACTION_CHECK_IN) reportedDeadline = 0L
        if (loop?.isActive != true) loop = scope.launch { vigilar() }
        return START_STICKY
    }

    private suspend fun vigilar() {
        val prefs = TacticalGraph.preferences(this)
        val repository = TacticalGraph.repository(this)
        var lastFlush = 0L
        while (true) {
            val deadline = prefs.deadManDeadline
            val now = System.currentTimeMillis()
            if (prefs.isOnDuty && deadline in 1..now && deadline != reportedDeadline) {
                reportedDeadline = deadline
                repository.fireDeadManExpired()
            }
            val pending = repository.pendingPacketCount.first()
            if (pending > 0 && now - lastFlush >= RETRY_INTERVAL_MS) {
                lastFlush = now
                repository.flushJamBuffer()
            }
            if (!prefs.isOnDuty && repository.pendingPacketCount.first() == 0) {
                stopSelf()
                return
            }
            delay(TICK_MS)
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "guardia"
        private const val NOTIFICATION_ID = 7
        private const val ACTION_CHECK_IN = "com.example.action.CHECK_IN"
        private const val TICK_MS = 1000L
        private const val RETRY_INTERVAL_MS = 15_000L

        /** Arranca (o mantiene) el servicio de guardia en primer plano. */
        fun iniciar(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, GuardService::class.java))
        }

        /** Avisa al servicio que el operador hizo check-in (nuevo plazo del hombre muerto). */
        fun checkIn(context: Context) {
            ContextCompat.startForegroundService(
                context, Intent(context, GuardService::class.java).setAction(ACTION_CHECK_IN)
            )
        }
    }
}
