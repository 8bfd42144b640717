/*
 * Launches MainActivity under Robolectric with native graphics, waits for a clickable "Sign in"
 * node, prints every text on that screen and renders the content view into a PNG. The RuleChain
 * runs StubRule's before() ahead of the compose rule, so the server is already started and its URL
 * saved before the activity launches.
 */
package com.galverex.mobile

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): starts the stand-in, saves its URL as the API base, launches
 * MainActivity, waits for the first screen, prints its texts and writes
 * target/screenshots/start.png. Not a test: run it with `mvn -B -ntp test -Dtest=StartScreenshot`.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartScreenshot {
    private val stub = StubRule()
    private val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher(TestCoroutineScheduler()))

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(compose)

    @Test
    fun start() {
        println("Stand-in server: ${stub.server.baseUrl}")
        // The wait counts only a node that both shows "Sign in" and has a click action. Plain text
        // with that label does not end it. After 30 s waitUntil throws.
        compose.waitUntil(30_000) {
            compose.onAllNodes(hasText("Sign in") and hasClickAction()).fetchSemanticsNodes().isNotEmpty()
        }
        // Lets the compositions queued after the button appeared settle before texts are read and
        // the frame is drawn.
        compose.waitForIdle()
        // The unmerged tree reports each Text node by itself instead of folding it into a parent.
        // A node can carry several strings, which flatMap flattens, and orEmpty turns a node
        // without a list into no entries.
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
        println("First screen: " + texts.joinToString(" | "))
        val content = compose.activity.window.decorView.findViewById<View>(android.R.id.content)!!
        // The bitmap takes the content view's laid-out size. createBitmap throws on a width or
        // height of 0, so this relies on the wait above having laid the view out.
        val bitmap = Bitmap.createBitmap(content.width, content.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { content.draw(Canvas(bitmap)) }
        // The path is relative to the process's working directory, and mkdirs creates the missing
        // folders.
        val file = File("target/screenshots/start.png").apply { parentFile?.mkdirs() }
        // PNG is lossless, so Android ignores the quality value of 100.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
