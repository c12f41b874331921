/*
 * Drives the dashboard's secondary panels through the UI: communication log, jam buffer, map,
 * custom event and pre-shift check. Each test logs in, opens a panel by its bottom-bar tag and
 * checks what the screen shows or the report body the PlatformStub server received.
 */
package com.example

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.example.data.local.model.AuditLogEntity
import com.example.data.local.model.JamPacketEntity
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.PlatformStub

@RunWith(RobolectricTestRunner::class)
class DialogsTest : AppTestSupport() {

    private fun log(code: String, createdAtMs: Long) =
        AuditLogEntity(0, code, "d", "t", "TX_OK", false, 0.0, 0.0, "", createdAtMs)

    @Test fun commsLogListsTheAuditLogNewestFirst() {
        runBlocking {
            db.auditLogDao().insertLog(log("OLD-1", 1_000))
            db.auditLogDao().insertLog(log("NEW-2", 2_000))
        }
        launchLoggedIn()
        tag("bottom_comms_btn").performClick()
        // Compares vertical positions; a smaller top means higher on screen.
        val top = { code: String -> text(code).fetchSemanticsNode().boundsInRoot.top }
        // NEW-2 has the later timestamp, so it must sit above OLD-1.
        assertTrue(top("NEW-2") < top("OLD-1"))
        tag("close_comms_log_btn").performClick()
        tag("comms_log_list").assertDoesNotExist()
    }

    @Test fun jamBufferFlushKeepsFailedPacketsAndSendsThemOncePlatformAnswers() {
        // The detalle ends with the code and origin suffix that received() matches on.
        val body = JSONObject().put("detalle", "x\nCódigo: L-05\nOrigen: NAD Tactical").toString()
        runBlocking {
            db.jamPacketDao().insertPacket(JamPacketEntity(0, "OP-7", "L-05", "LLEGADA", 0.0, 0.0, false, body, "", "abcdef0123456789ff", "t"))
        }
        launchLoggedIn()
        waitFor { exists(text("1")) }
        tag("bottom_buffer_btn").performClick()
        text("Reintentos: 0").assertExists()
        // With the server down the flush fails and the packet stays, its retry count going from 0
        // to 1.
        stub.stop()
        tag("jam_buffer_flush_btn").performClick()
        waitFor { exists(text("Reintentos: 1")) }

        // Restarting on the same port keeps the base URL set in startPlatform valid.
        stub = PlatformStub.start(stub.port())
        tag("jam_buffer_flush_btn").performClick()
        // The resent body must match the stored one exactly.
        assertEquals(body, awaitReport("L-05").body())
        waitFor { exists(text("BUFFER VACÍO")) }
        // A successful resend leaves one audit entry with status RETRIED_OK.
        assertEquals("RETRIED_OK", auditLog().single().status)
    }

    @Test fun mapShowsRoundedCoordinatesRefreshesAndTransmitsC30() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // Sets the GPS provider's last known fix, with 12.7 m accuracy.
        fun fix(lat: Double, lon: Double) = locations.setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon; accuracy = 12.7f })
        fix(-34.603722, -58.381592)
        // With rounding on, four decimals show: -34.603722 becomes -34.6037 and -58.381592 becomes
        // -58.3816.
        prefs.isGpsObfuscationEnabled = true
        launchLoggedIn()
        tag("bottom_map_btn").performClick()
        waitFor { exists(text("LAT: -34.6037")) }
        text("LON: -58.3816").assertExists()
        text("REDONDEADA (~11 m)").assertExists()

        // The new fix shows only after refresh, -31.420083 as -31.4201.
        fix(-31.420083, -64.188776)
        tag("map_refresh_btn").performClick()
        waitFor { exists(text("LAT: -31.4201")) }
        tag("map_transmit_btn").performClick()
        assertTrue(JSONObject(awaitReport("C-30").body()).getString("detalle").startsWith("COORDENADAS CONFIRMADAS DESDE HUD"))
    }

    @Test fun customEventSendsUpperCasedCodeWithUrgencyAndNeedsACode() {
        launchLoggedIn()
        tag("bottom_custom_event_btn").performClick()
        // Send stays disabled until a code is typed.
        tag("custom_event_send_btn").assertIsNotEnabled()
        // Typed in lower case; the report must carry it upper-cased as CLOAKED.
        tag("custom_code_input").performTextInput("cloaked")
        tag("custom_desc_input").performTextInput("Vehículo sospechoso")
        // onNode fails unless exactly one toggleable node exists, so this is the panel's only
        // switch; turning it on makes tipo EMERGENCIA.
        compose.onNode(isToggleable()).performClick()
        tag("custom_event_send_btn").performClick()
        val novedad = JSONObject(awaitReport("CLOAKED").body())
        assertEquals("EMERGENCIA", novedad.getString("tipo"))
        assertTrue(novedad.getString("detalle").startsWith("Vehículo sospechoso"))
    }

    @Test fun preShiftCheckSendsItsCodeAndWhatWasChecked() {
        launchLoggedIn()
        tag("bottom_convoy_btn").performClick()
        tag("check_radio").performClick()
        tag("check_linterna").performClick()
        // Scrolled into view first because the button lies below the checklist.
        tag("preflight_confirm_btn").performScrollTo().performClick()
        val novedad = JSONObject(awaitReport("PRE-TURNO").body())
        assertEquals("Tactical", novedad.getString("tipo"))
        // Two of five items ticked gives 2/5 OK.
        assertTrue(novedad.getString("detalle").startsWith("Chequeo pre-turno: 2/5 OK."))
        tag("preflight_confirm_btn").assertDoesNotExist()
    }
}
