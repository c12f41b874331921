/*
 * Covers the send path of dashboard reports: a coded tile sends a signed report and logs TX_OK, an
 * unreachable server buffers it, a suspended licence blocks common reports but not emergencies,
 * and activation shows the platform's refusal.
 */
package com.example

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.data.security.CryptoEngine
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReportsTest : AppTestSupport() {

    @Test fun codedTileSendsSignedNovedadWithIdentityAndLogsTxOk() {
        launchLoggedIn()
        tag("action_p10").performClick()
        val report = awaitReport("P-10")
        waitFor { exists(text("ENVIADO A PLATAFORMA: P-10")) }
        val log = auditLog().single()
        assertEquals("TX_OK", log.status)
        // The log keeps the first 8 characters of the HMAC of the exact body plus an ellipsis,
        // recomputed here with the stored secret.
        val hmac = CryptoEngine.computeHmacSha256(report.body(), prefs.hmacSecret)
        assertEquals(hmac.take(8) + "…", log.signatureShort)
        assertEquals("Media", JSONObject(report.body()).getString("prioridad"))
        assertEquals(prefs.deviceId, report.identidad()["deviceid"])
    }

    @Test fun unreachablePlatformBuffersThePacket() {
        launchLoggedIn()
        stub.stop()
        tag("action_e99").performClick()
        waitFor { auditLog().isNotEmpty() }
        // With no server the audit entry reads BUFFERED and the packet goes to the jam buffer.
        assertEquals("BUFFERED", auditLog().single().status)
        val packet = runBlocking { db.jamPacketDao().getPendingPacketsList() }.single()
        assertEquals("E-99", packet.eventCode)
        // encodedPayload has to decode back to rawPayloadJson exactly.
        assertEquals(packet.rawPayloadJson, CryptoEngine.decodeBase64(packet.encodedPayload))
        waitFor { exists(text("SIN SEÑAL", substring = true)) }
    }

    @Test fun suspendedLicenceShowsBannerAndSilencesCommonReportsButNotEmergencies() {
        launchLoggedIn(licenseKey = "LIC-1")
        waitFor { exists(text("Licencia suspendida: Licencia no habilitada", substring = true)) }
        tag("action_v02").performClick()
        waitFor { auditLog().isNotEmpty() }
        // A common report is logged as NO_ENVIADO_LICENCIA and never sent.
        assertEquals("NO_ENVIADO_LICENCIA", auditLog().single().status)
        tag("action_r99").performClick()
        // R-99 still goes out under the suspended licence.
        awaitReport("R-99")
        assertTrue(received("V-02").isEmpty())
    }

    @Test fun activationShowsThePlatformRefusalAndLaterHidesIt() {
        val activity = launchLoggedIn(keepActivation = true)
        text("ACTIVAR ESTE CELULAR").assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("12345")
        // Five digits leave ACTIVAR disabled.
        compose.onNodeWithText("ACTIVAR").assertIsNotEnabled()
        stub.stop()
        // With the server stopped, five digits still get the length message, so the count is
        // checked before anything is sent.
        assertEquals("El código tiene 6 números.", runBlocking { activity.viewModel.activar("12345") })
        stub = stubs.PlatformStub.start(stub.port())
        compose.onNode(hasSetTextAction()).performTextInput("6")
        compose.onNodeWithText("ACTIVAR").performClick()
        waitFor { exists(text("Código de activación rechazado por la plataforma de prueba.")) }
        // Más tarde hides the activation prompt.
        text("Más tarde", substring = true).performClick()
        compose.waitForIdle()
        text("ACTIVAR ESTE CELULAR").assertDoesNotExist()
    }
}
