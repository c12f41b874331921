/*
 * Checks what each PIN does on the PIN screen: a wrong PIN shows a toast and stays, the real PIN
 * opens the dashboard, arms the dead-man deadline and starts GuardService, and the duress PIN
 * shows the inventory screen, sends a coercion emergency and empties the audit log.
 */
package com.example

import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.data.local.model.AuditLogEntity
import com.example.service.GuardService
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AuthTest : AppTestSupport() {

    @Test fun realPinOpensDashboardStartsDeadManAndGuardServiceWrongPinStays() {
        // A key is set and login is driven by hand, so a wrong PIN can be tried before the real
        // one.
        configure("LIC-1")
        launch()
        tag("auth_pin").performTextInput("1111")
        tag("auth_submit").performClick()
        compose.waitForIdle()
        assertEquals("CREDENCIAL INVÁLIDA", ShadowToast.getTextOfLatestToast())
        tag("auth_pin").assertExists()

        tag("auth_pin").performTextInput("1234")
        tag("auth_submit").performClick()
        compose.waitForIdle()
        tag("action_p10").assertExists()
        // A deadline in the future right after login shows the dead-man timer was armed.
        assertTrue(prefs.isOnDuty && prefs.deadManDeadline > System.currentTimeMillis())
        // nextStartedService takes the next service intent Robolectric recorded.
        assertEquals(GuardService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test fun duressPinShowsDecoySendsCoercionAndClearsTheLog() {
        // A row stored before login has to disappear, showing the duress path clears the existing
        // log.
        runBlocking { db.auditLogDao().insertLog(AuditLogEntity(0, "OLD", "previo", "t", "TX_OK", false, 0.0, 0.0, "")) }
        launchLoggedIn(pin = "9999")
        tag("decoy_list").assertExists()
        text("NAD", substring = true).assertDoesNotExist()
        val report = awaitReport("CODE-RED-COACCION")
        assertEquals("EMERGENCIA", JSONObject(report.body()).getString("tipo"))
        // Clearing happens asynchronously, so the test waits for the old row to go before
        // asserting an empty log.
        waitFor { auditLog().none { it.eventCode == "OLD" } }
        assertTrue(auditLog().isEmpty())
        // Leaving the decoy returns to the PIN screen.
        tag("decoy_exit").performClick()
        compose.waitForIdle()
        tag("auth_pin").assertExists()
    }
}
