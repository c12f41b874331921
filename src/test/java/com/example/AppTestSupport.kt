/*
 * Base for the Robolectric UI tests: before each test it clears cached singletons, starts a
 * PlatformStub server and points the app at it through a system property; after each test it
 * closes the activity, stops the server and clears the singletons again. Subclasses go configure,
 * then launch or launchLoggedIn, act through tag and text lookups, and check what the server got
 * with received or awaitReport and what the app stored with auditLog, prefs and db.
 */
package com.example

import android.app.Application
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.db.TacticalDatabase
import com.example.data.local.model.AuditLogEntity
import com.example.data.network.TacticalNetworkClient
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import stubs.PlatformStub

/** Runs MainActivity against the platform stand-in on 127.0.0.1, with fresh app singletons. */
abstract class AppTestSupport {
    @get:Rule val compose = createEmptyComposeRule()

    lateinit var stub: PlatformStub
    /**
     * Null until launch(); stopPlatform closes it only when a test launched the activity.
     */
    var scenario: ActivityScenario<MainActivity>? = null
    val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Getters rather than stored values, so each access reaches the instances created after
     * resetSingletons.
     */
    val prefs get() = TacticalGraph.preferences(app)
    val db get() = TacticalDatabase.getDatabase(app)

    @Before fun startPlatform() {
        // Reset comes before the server starts, so nothing left by an earlier test still holds an
        // older Application.
        resetSingletons()
        stub = PlatformStub.start(0)
        // Set before any launch; tests that restart the server reuse stub.port(), so this URL
        // stays valid.
        System.setProperty(TacticalNetworkClient.BASE_URL_PROPERTY, stub.baseUrl())
    }

    @After fun stopPlatform() {
        // The activity closes before the server stops, and singletons are cleared last, so the
        // database is closed only after the activity is gone.
        scenario?.close()
        stub.stop()
        resetSingletons()
    }

    /** Static caches outlive Robolectric's per-test Application; each test starts without them. */
    private fun resetSingletons() {
        // Nulls the factory's cached instance by reflection, which would otherwise keep the
        // previous test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // Nulls TacticalGraph's prefs and repo fields so both are rebuilt against the new
        // Application on next use.
        listOf("prefs", "repo").forEach {
            TacticalGraph::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
        // The cached database is closed before its reference is dropped, so its connection does
        // not carry into the next test; a null instance is skipped.
        TacticalDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.let {
            (it.get(null) as TacticalDatabase?)?.close()
            it.set(null, null)
        }
    }

    /**
     * Waits for the first composition, then takes the activity from onActivity, which runs its
     * block before returning.
     */
    fun launch(): MainActivity {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        lateinit var activity: MainActivity
        scenario!!.onActivity { activity = it }
        return activity
    }

    /** Stores an operator with PIN 1234 and duress PIN 9999, as SetupScreen does. */
    fun configure(licenseKey: String = "") {
        prefs.operatorId = "OP-7"
        prefs.setPins("1234", "9999")
        // The empty default key matters: launchLoggedIn uses it to decide whether to dismiss the
        // activation prompt.
        prefs.licenseKey = licenseKey
    }

    /**
     * Launches configured and logs in with [pin]. The licence stand-in refuses every key, so common
     * reports go out only without one; the activation prompt that then shows is put off.
     */
    fun launchLoggedIn(pin: String = "1234", licenseKey: String = "", keepActivation: Boolean = false): MainActivity {
        // Configuration is stored before launch so the app opens on the PIN screen and not on
        // setup.
        configure(licenseKey)
        val activity = launch()
        tag("auth_pin").performTextInput(pin)
        tag("auth_submit").performClick()
        compose.waitForIdle()
        // Dismissed only on a real-PIN login with no key, for example pin 1234 with licenseKey
        // empty; the duress PIN 9999 or any key leaves the screen as it is.
        if (licenseKey.isBlank() && pin == "1234" && !keepActivation) text("Más tarde", substring = true).performClick()
        return activity
    }

    fun tag(t: String): SemanticsNodeInteraction = compose.onNodeWithTag(t, useUnmergedTree = true)
    fun text(t: String, substring: Boolean = false): SemanticsNodeInteraction =
        compose.onNodeWithText(t, substring = substring, useUnmergedTree = true)

    /**
     * Turns a failing assertExists into false rather than an error, so it can be polled inside
     * waitFor.
     */
    fun exists(node: SemanticsNodeInteraction) = runCatching { node.assertExists() }.isSuccess

    /**
     * Polls until condition holds; after 30 s by default compose.waitUntil fails the test.
     */
    fun waitFor(timeoutMs: Long = 30_000, condition: () -> Boolean) = compose.waitUntil(timeoutMs, condition)

    /** Novedades that reached the stand-in with the given event code. */
    fun received(code: String) = stub.received().filter { JSONObject(it.body()).getString("detalle").endsWith("Código: $code\nOrigen: NAD Tactical") }

    /**
     * Waits for at least one matching report, then single() fails if two or more are there, so the
     * call also checks the code was sent once.
     */
    fun awaitReport(code: String): PlatformStub.Received {
        waitFor { received(code).isNotEmpty() }
        return received(code).single()
    }

    /**
     * Takes the first emission of the log Flow as a snapshot, blocking the calling thread.
     */
    fun auditLog(): List<AuditLogEntity> = runBlocking { db.auditLogDao().getAllLogs().first() }
}
