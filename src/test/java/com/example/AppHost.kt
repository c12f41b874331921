/*
 * Runs as a JUnit class under Robolectric on a 360x640 dp screen to start MainActivity once
 * against a PlatformStub server, print every text in the composed UI tree and save the first
 * screen as a PNG. Order matters in start(): the server runs and its base URL is in the system
 * property before the activity is launched.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import com.example.data.network.TacticalNetworkClient
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.PlatformStub

/**
 * The start command's host (README): Robolectric plays Android and runs MainActivity against the
 * platform stand-in on 127.0.0.1, prints the text of the first screen and saves a screenshot of it.
 * Not a test: surefire runs it only when asked by name (-Dtest=AppHost).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class AppHost {
    /**
     * An empty compose rule attaches to whatever activity ActivityScenario launches instead of
     * creating its own.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Depth-first walk of the unmerged semantics tree, a node's own Text entries before its
     * children's; nodes with no Text property add nothing.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }

    @Test fun start() {
        // Port 0 is passed and the real address is then read back through baseUrl().
        val platform = PlatformStub.start(0)
        System.setProperty(TacticalNetworkClient.BASE_URL_PROPERTY, platform.baseUrl())
        println("Platform stand-in at ${platform.baseUrl()}")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForIdle()
            // Waiting for idle first lets the first composition finish before its texts are read;
            // each one is printed behind a bar.
            texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  | $it") }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // The bitmap takes the decor view's laid-out size; the NATIVE graphics mode on the
                // class is what lets view.draw paint real pixels.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // A relative path, so the file lands under the run's working directory; mkdirs
                // creates target/screenshots when missing.
                val out = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: ${out.absolutePath}")
            }
        }
        platform.stop()
    }
}
