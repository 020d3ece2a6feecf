/*
 * Launches MainActivity against a freshly seeded backend stub, waits for Compose to go idle,
 * prints every text and editable text on screen, and saves the window as a PNG. The BackendRule
 * rule has order 0, so the server is running before the activity rule at order 1 starts the
 * activity. The texts come from the unmerged semantics tree. The image comes from drawing the
 * decor view into a bitmap on the UI thread.
 */
package com.quatetra.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here: MainActivity under Robolectric, against the backend stand-in. It waits
 * until the first screen is idle, prints the texts on screen and writes a screenshot to
 * target/screenshots/start.png. Run by the README's start command; `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.waitForIdle()
        println("Texts on screen:")
        screenTexts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
        val decor = compose.activity.window.decorView
        // The bitmap takes the decor view's size after the idle wait. A view not yet laid out
        // would report zero width or height, and createBitmap rejects that.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        // Drawing runs on the UI thread because views must be touched there. runOnUiThread returns
        // only after the draw, so the bitmap is filled before it is compressed.
        compose.runOnUiThread { decor.draw(Canvas(bitmap)) }
        val out = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${out.absolutePath}")
    }

    /**
     * Depth-first, so a node's own texts come before its children's and the output follows tree
     * order. The unmerged tree means each text is read once, from the node that holds it.
     */
    private fun screenTexts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.children.flatMap { screenTexts(it) }
}
