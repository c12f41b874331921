/*
 * Runs GuardService through Robolectric's service controller rather than the UI: startGuard lets
 * GuardService.iniciar record its start intent, then creates and starts the service with that same
 * intent. The tests cover a dead-man deadline already past while on duty, and resending the jam
 * buffer once the platform answers, after which the service stops itself.
 */
package com.example

import android.content.Intent
import com.example.data.local.model.JamPacketEntity
import com.example.service.GuardService
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.PlatformStub

@RunWith(RobolectricTestRunner::class)
class GuardServiceTest : AppTestSupport() {

    /** Starts the service with the intent that [GuardService.iniciar] hands to Android. */
    private fun startGuard(): GuardService {
        GuardService.iniciar(app)
        val intent: Intent = shadowOf(app).nextStartedService
        // startCommand(0, 1) calls onStartCommand with no flags and start id 1.
        return Robolectric.buildService(GuardService::class.java, intent).create().startCommand(0, 1).get()
    }

    @Test fun expiredDeadlineOnDutyIsReportedOnce() {
        configure()
        prefs.isOnDuty = true
        // The deadline is already a second past, so it counts as expired at start.
        prefs.deadManDeadline = System.currentTimeMillis() - 1_000
        val service = startGuard()
        // The service must have gone to the foreground with a notification.
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertEquals("EMERGENCIA", JSONObject(awaitReport("TIMEOUT-HOMBRE-MUERTO").body()).getString("tipo"))
        // 2.5 s of real time gives any repeated check room to send again; exactly one report must
        // have arrived.
        Thread.sleep(2_500)
        assertEquals(1, received("TIMEOUT-HOMBRE-MUERTO").size)
        service.onDestroy()
    }

    @Test fun bufferedPacketIsResentOnceThePlatformAnswersThenTheServiceStops() {
        configure()
        val body = JSONObject().put("detalle", "x\nCódigo: V-02\nOrigen: NAD Tactical").toString()
        runBlocking {
            db.jamPacketDao().insertPacket(JamPacketEntity(0, "OP-7", "V-02", "MOVIMIENTO", 0.0, 0.0, false, body, "", "ab", "t"))
        }
        // The server is down before the service starts, so the first send fails and retryCount
        // reaches 1.
        stub.stop()
        val service = startGuard()
        waitFor { runBlocking { db.jamPacketDao().getPendingPacketsList() }.single().retryCount == 1 }

        stub = PlatformStub.start(stub.port())
        assertEquals(body, awaitReport("V-02").body())
        // The service stops itself once the buffer has been sent.
        waitFor { shadowOf(service).isStoppedBySelf }
        assertTrue(runBlocking { db.jamPacketDao().getPendingPacketsList() }.isEmpty())
    }
}
