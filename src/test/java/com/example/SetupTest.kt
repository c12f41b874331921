/*
 * Checks the first-run form: valid input stores the operator, PINs that isRealPin and isDuressPin
 * then accept and the chosen dead-man interval, then moves to the PIN screen; each bad combination
 * shows its own message and leaves the app unconfigured.
 */
package com.example

import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SetupTest : AppTestSupport() {

    /**
     * Each field is scrolled into view and cleared before typing, so one form can be refilled in a
     * loop without text piling up.
     */
    private fun fill(operator: String, pin: String, pin2: String, duress: String) {
        listOf("setup_operator" to operator, "setup_pin" to pin, "setup_pin2" to pin2, "setup_duress" to duress).forEach { (t, v) ->
            tag(t).performScrollTo().performTextClearance()
            tag(t).performTextInput(v)
        }
        tag("setup_save").performScrollTo().performClick()
        compose.waitForIdle()
    }

    @Test fun setupSavesHashedPinsAndIntervalThenShowsAuth() {
        launch()
        // Choosing 30 min stores 1800 seconds.
        text("30 min").performScrollTo().performClick()
        fill("OP-7", "1234", "1234", "9999")
        tag("auth_pin").assertExists()
        assertTrue(prefs.isConfigured && prefs.isRealPin("1234") && prefs.isDuressPin("9999"))
        assertEquals(1800, prefs.deadManIntervalSeconds)
        assertEquals("OP-7", prefs.operatorId)
    }

    @Test fun eachSetupMistakeShowsItsMessageAndSavesNothing() {
        launch()
        // All four cases run one after another on the same form, which stays open after each
        // mistake.
        mapOf(
            listOf("OP-7", "1234", "1243", "9999") to "Los dos PIN no coinciden.",
            listOf(" AB ", "1234", "1234", "9999") to "Ingresá tu ID de operador (mínimo 3 caracteres).",
            listOf("OP-7", "12", "12", "9999") to "El PIN debe tener 4 números.",
            listOf("OP-7", "1234", "1234", "1234") to "El PIN de coacción tiene que ser distinto del PIN normal.",
        ).forEach { (input, message) ->
            fill(input[0], input[1], input[2], input[3])
            // The id  AB  is four characters yet gets the three-character message, so the spaces
            // do not count.
            text(message).assertExists()
            tag("setup_save").assertExists()
            assertFalse(prefs.isConfigured)
        }
    }
}
