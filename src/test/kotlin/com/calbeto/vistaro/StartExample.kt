/*
 * Runs the app once as a launch would: on a 400×800 dp xhdpi screen with native graphics, so
 * drawing gives real pixels, it waits up to 10 s for "Log in" to appear. It then draws the window
 * into a bitmap, saves it as target/start.png, and prints the server address, the file path and
 * every text on screen. texts() walks the unmerged semantics tree depth first, collecting each
 * node's text and any non-empty field value.
 */
package com.calbeto.vistaro

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.SemanticsNodeInteraction
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (see README): the host's part of a user's launch. It starts the replacement server,
 * launches MainActivity, lets it settle, writes target/start.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StartExample {
    @get:Rule(order = 0) val app = FreshApp()
    @get:Rule(order = 1) val rule = appComposeRule()

    @Test fun start() {
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Log in").fetchSemanticsNodes().isNotEmpty() }
        // runOnIdle draws on the UI thread once Compose is idle, so the bitmap holds a settled
        // frame.
        val screen = rule.runOnIdle {
            val root = rule.activity.window.decorView
            Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        }
        val png = File("target/start.png")
        // PNG is lossless, so Android ignores the quality of 100.
        png.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Server: ${TestServer.server.baseUrl}")
        println("Screen: ${png.absolutePath}")
        println("Texts on screen:")
        texts(rule.onRoot(useUnmergedTree = true)).forEach { println("  $it") }
    }

    private fun texts(node: SemanticsNodeInteraction): List<String> {
        val all = mutableListOf<String>()
        fun walk(n: androidx.compose.ui.semantics.SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { all += it.text }
            // Empty field values are skipped so blank inputs add no empty lines.
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) all += it.text }
            n.children.forEach { walk(it) }
        }
        walk(node.fetchSemanticsNode())
        return all
    }
}
