/*
 * Tests InstantMessageScreen against the StubRule's server, signed in as "demo": composing a
 * message, choosing targets, sending, sending again, ending, and a failed send. setUp adds a group
 * named "Front of house" with d-1 and d-2 to the server's groups table, and a GET route for
 * mobile/groups that returns that table. Checks read the last row of the messages table and the
 * latest toast. The test class runs with the AnyThreadToast shadow, so a toast shown from a
 * coroutine resumed off the main thread can still be built and recorded.
 */
package com.galverex.mobile

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.galverex.mobile.ui.GalveRexTheme
import com.galverex.mobile.ui.InstantMessageScreen
import com.galverex.stub.str
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import android.content.Context
import android.os.Looper
import android.widget.Toast

/**
 * The shadow below replaces Toast's Looper-taking constructor for every test in this class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnyThreadToast::class])
class MessageScreenTest {
    private val stub = StubRule(signedInAs = "demo")
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(compose)

    /**
     * Reads stub.server on each use rather than holding one instance.
     */
    private val server get() = stub.server

    @Before
    fun setUp() {
        // The group holds d-1 and d-2, so its chip reads "Front of house (2)".
        server.table("groups").add(JsonObject().apply {
            addProperty("id", "g-1"); addProperty("name", "Front of house"); addProperty("deviceCount", 2)
            add("deviceIds", JsonArray().apply { add("d-1"); add("d-2") })
        })
        // Also answered by the groups area; registered later, so theirs wins.
        server.route("GET", "mobile/groups") { server.table("groups") }
    }

    private fun open() {
        compose.setContent { GalveRexTheme { InstantMessageScreen(onBack = {}) } }
        // The list screen has loaded once its "New message" action shows.
        waitFor("New message")
    }

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        // Substring match, unlike the exact helpers in the other tests, so status lines that
        // contain the word also count.
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * The most recently added message row; throws if the table is empty.
     */
    private fun lastMessage(): JsonObject = server.table("messages").last().asJsonObject

    private fun openNewMessage() {
        open()
        compose.onNodeWithText("New message").performClick()
        // The groups load after the displays, so their chip means both lists are in.
        waitFor("Groups")
    }

    @Test
    fun sendsToAGroupOnceThereIsText() {
        openNewMessage()
        // With no text, sending is disabled; the button's count shows two displays are targeted at
        // first.
        compose.onNodeWithText("Send to 2 displays").performScrollTo().assertIsNotEnabled()

        compose.onNode(hasSetTextAction()).performTextInput("Doors close at 6")
        compose.onNodeWithText("Groups").performScrollTo().performClick()
        compose.onNodeWithText("Front of house (2)").performScrollTo().performClick()
        // With one group chosen the label reads 1, even though the group holds two displays.
        compose.onNodeWithText("Send to 1 display").performScrollTo().assertIsEnabled().performClick()

        // Once the send is done, the message shows as running.
        waitFor("Showing")
        compose.onNodeWithText("Front of house", substring = true).assertExists()
        val m = lastMessage()
        assertEquals("Doors close at 6", m.str("text"))
        assertEquals(listOf("g-1"), m.getAsJsonArray("groupIds").map { it.asString })
    }

    @Test
    fun sendsToTwoDisplays() {
        openNewMessage()
        compose.onNode(hasSetTextAction()).performTextInput("Fire drill at noon")
        compose.onNodeWithText("Devices").performScrollTo().performClick()
        compose.onNodeWithText("Lobby screen").performScrollTo().performClick()
        compose.onNodeWithText("Cafe menu").performScrollTo().performClick()
        compose.onNodeWithText("Send to 2 displays").performScrollTo().performClick()

        waitFor("Showing")
        compose.onNodeWithText("Lobby screen, Cafe menu", substring = true).assertExists()
        assertEquals(listOf("d-1", "d-2"), lastMessage().getAsJsonArray("deviceIds").map { it.asString })
        // Specific displays were chosen, so the message is not sent to all of them.
        assertEquals(false, lastMessage().get("allDisplays").asBoolean)
    }

    @Test
    fun sendsAgainThenEndsIt() {
        // Counts the existing rows, so the wait below can tell that a new message was stored.
        val before = server.table("messages").size()
        open()
        compose.onNodeWithText("Send again").performClick()
        // The form starts from the old message: its text, colour and targets (all displays).
        waitFor("Send to 2 displays")
        compose.onNode(hasSetTextAction() and hasText("Spring sale: 20% off all week")).assertExists()
        compose.onNodeWithText("Send to 2 displays").performScrollTo().performClick()
        compose.waitUntil(10_000) { server.table("messages").size() == before + 1 }
        assertEquals("Spring sale: 20% off all week", lastMessage().str("text"))
        // The colour id is copied from the old message along with the text and the targets.
        assertEquals("sun", lastMessage().str("colourId"))
        assertEquals(true, lastMessage().get("allDisplays").asBoolean)

        waitFor("Showing")
        compose.onNodeWithText("End").performClick()
        compose.onNodeWithText("End message").performClick()
        // Ending the message sets stoppedAt on the server row.
        compose.waitUntil(10_000) { lastMessage().str("stoppedAt") != null }
        waitFor("Stopped")
        assertEquals("Message ended.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aNewMessageStartsFromTheLatestSettingsWithoutItsText() {
        // Adds a newer message aimed only at d-2, so a new form takes its targets (one display)
        // but not its text.
        server.table("messages").add(JsonObject().apply {
            addProperty("id", "m-2"); addProperty("text", "Cafe only"); addProperty("style", "fullscreen")
            addProperty("startsAt", "2026-12-11T09:00:00.000Z"); addProperty("endsAt", "2026-12-11T10:00:00.000Z")
            addProperty("durationMinutes", 60); addProperty("allDisplays", false)
            add("deviceIds", JsonArray().apply { add("d-2") })
        })
        open()
        compose.onNodeWithText("New message").performClick()
        waitFor("Send to 1 display")
        // The text is empty, so sending is disabled even though a target is set.
        compose.onNodeWithText("Send to 1 display").performScrollTo().assertIsNotEnabled()
        compose.onNodeWithText("Cafe only").assertDoesNotExist()
    }

    @Test
    fun aRefusedSendKeepsTheForm() {
        openNewMessage()
        compose.onNode(hasSetTextAction()).performTextInput("Back soon")
        // Requests to this path fail; the toast below shows the 503 status.
        server.downPaths += "mobile/messages"
        compose.onNodeWithText("Send to 2 displays").performScrollTo().performClick()
        // Waits for any toast, since the failure message is checked exactly on the next line.
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Request failed (503)", ShadowToast.getTextOfLatestToast())
        // The typed text is still in the field after the failure.
        compose.onNode(hasSetTextAction() and hasText("Back soon")).assertExists()
    }
}

/**
 * The compose rule's test dispatcher resumes a coroutine on the thread that resumes it (OkHttp's,
 * after a call), where a real Toast finds no Looper; on a device it resumes on the UI thread. This
 * lets such a toast be built there and recorded as ShadowToast does.
 */
@Implements(Toast::class)
class AnyThreadToast : ShadowToast() {
    /**
     * Robolectric runs this in place of Toast's (Context, Looper) constructor; the empty body
     * skips the Looper lookup, and showing and recording still come from ShadowToast.
     */
    @Suppress("FunctionName", "UNUSED_PARAMETER")
    @Implementation
    protected fun __constructor__(context: Context, looper: Looper?) {
    }
}
