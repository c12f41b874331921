/*
 * Tests the on-shift controls: settings edits and ending the shift, dead-man check-in and timeout,
 * the hold-to-wipe red button, the volume-down panic, shadow mode from its button or the
 * accelerometer, and the lock button. Timing is driven by setting prefs.deadManDeadline directly
 * and advancing the main looper or the compose clock, then waiting for the screen to show the
 * result.
 */
package com.example

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class ShiftTest : AppTestSupport() {

    @Test fun settingsSaveEditsRestartDeadManRevalidateKeyAndEndShift() {
        launchLoggedIn()
        tag("bottom_settings_btn").performClick()
        tag("setting_operator_id").performTextClearance()
        tag("setting_operator_id").performTextInput("OP-9")
        // 5m stores 300 seconds.
        text("5m").performScrollTo().performClick()
        text("AVANZADO (SOPORTE TÉCNICO)").performScrollTo().performClick()
        tag("setting_license_key").performTextInput("LIC-2")
        tag("save_settings_btn").performClick()
        compose.waitForIdle()
        tag("save_settings_btn").assertDoesNotExist()
        assertEquals("OP-9", prefs.operatorId)
        assertEquals(300, prefs.deadManIntervalSeconds)
        // Saving restarts the deadline at the new interval: 300 000 ms, less up to 10 s of test
        // run time.
        assertTrue(prefs.deadManDeadline - System.currentTimeMillis() in 290_000..300_000)
        assertEquals("LIC-2", prefs.licenseKey)
        // LIC-2 is refused by the platform, so the suspended banner follows.
        waitFor { exists(text("Licencia suspendida", substring = true)) }

        tag("bottom_settings_btn").performClick()
        tag("end_shift_btn").performClick()
        compose.waitForIdle()
        tag("auth_pin").assertExists()
        assertFalse(prefs.isOnDuty)
        // Ending the shift clears duty and resets the deadline to 0.
        assertEquals(0L, prefs.deadManDeadline)
    }

    @Test fun checkInMovesTheDeadlineAndAMissedDeadlineShowsSinCheckIn() {
        launchLoggedIn()
        // 65 s ahead, so the countdown reads 01:0 and one digit.
        prefs.deadManDeadline = System.currentTimeMillis() + 65_000
        // Advancing the main looper by one second lets the countdown tick and pick up the new
        // deadline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitFor { exists(text("01:0", substring = true)) }
        tag("dead_man_timer_btn").performClick()
        compose.waitForIdle()
        // With the interval left at its stored value, check-in puts the deadline 900 s out, shown
        // as 15:00 or 14:59 depending on timing.
        assertTrue(prefs.deadManDeadline - System.currentTimeMillis() in 890_000..900_000)
        text("CHECK-IN OPERADOR CONFIRMADO").assertExists()
        assertTrue(exists(text("14:59")) || exists(text("15:00")))

        prefs.deadManDeadline = System.currentTimeMillis() - 1_000
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitFor { exists(text("SIN CHECK-IN: ALERTA DE HOMBRE MUERTO ENVIADA")) }
        // The countdown stops at 00:00 once past the deadline.
        text("00:00").assertExists()
    }

    @Test fun holdingTheRedButtonWipesAndReturnsToSetupAShortPressDoesNot() {
        launchLoggedIn()
        // Presses the center, advances the compose clock by ms, then releases.
        val hold = { ms: Long ->
            tag("panic_duress_button").performTouchInput { down(center) }
            compose.mainClock.advanceTimeBy(ms)
            tag("panic_duress_button").performTouchInput { up() }
            compose.waitForIdle()
        }
        // 500 ms is too short to wipe.
        hold(500)
        tag("action_p10").assertExists()
        assertTrue(prefs.isConfigured)

        // A report sent mid-hold restarts the button's gesture detector: that hold wipes nothing.
        tag("panic_duress_button").performTouchInput { down(center) }
        compose.mainClock.advanceTimeBy(500)
        // Pointer 1 taps the P-10 tile while pointer 0 still holds the red button.
        tag("action_p10").performTouchInput { down(1, center); up(1) }
        awaitReport("P-10")
        // The hold reaches 2.5 s in all, yet the release below wipes nothing.
        compose.mainClock.advanceTimeBy(2_000)
        tag("panic_duress_button").performTouchInput { up() }
        compose.waitForIdle()
        assertTrue(prefs.isConfigured)
        assertTrue(received("PURGA-EMERGENCIA").isEmpty())

        // An uninterrupted 2 s hold sends PURGA-EMERGENCIA, unconfigures the app, empties the log
        // and ends on setup.
        hold(2_000)
        awaitReport("PURGA-EMERGENCIA")
        waitFor { exists(tag("setup_save")) }
        assertFalse(prefs.isConfigured)
        assertTrue(auditLog().isEmpty())
    }

    @Test fun fourVolumeDownPressesSendPanicAndLockThreeDoNot() {
        val activity = launchLoggedIn()
        val press = {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN))
        }
        // Three presses leave the dashboard as it is.
        repeat(3) { press() }
        compose.waitForIdle()
        tag("action_p10").assertExists()
        // The fourth press locks and sends PANICO-VOLUMEN.
        press()
        compose.waitForIdle()
        tag("auth_pin").assertExists()
        awaitReport("PANICO-VOLUMEN")
    }

    @Test fun shadowModeFromEyeButtonOrFaceDownOnlyWithTheSensorSetting() {
        val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Registers an accelerometer so getDefaultSensor returns one below.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        launchLoggedIn()
        tag("quick_shadow_mode_btn").performClick()
        tag("shadow_mode_overlay").assertExists()
        // A double tap leaves shadow mode.
        tag("shadow_mode_overlay").performTouchInput { doubleClick() }
        tag("action_p10").assertExists()

        val tilt = { z: Float ->
            val accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0f, 0f, z)).build())
            compose.waitForIdle()
        }
        // With the setting off, a face-down reading with z at -9.8 changes nothing.
        prefs.isShadowSensorEnabled = false
        tilt(-9.8f)
        tag("action_p10").assertExists()
        // A z of 9.8 is sent between the two face-down readings.
        tilt(9.8f)
        prefs.isShadowSensorEnabled = true
        tilt(-9.8f)
        tag("shadow_mode_overlay").assertExists()
    }

    @Test fun lockReturnsToAuthWithTheShiftStillOn() {
        launchLoggedIn()
        // The eighth button of the bottom bar lies past the right edge of the default 320 dp screen.
        tag("bottom_lock_btn").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
        tag("auth_pin").assertExists()
        // Unlike ending the shift, locking keeps isOnDuty true.
        assertTrue(prefs.isOnDuty)
    }
}
