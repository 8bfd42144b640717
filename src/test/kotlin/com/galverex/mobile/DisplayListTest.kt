/*
 * Holds the wait helpers used across these tests and checks the Displays mode of MainActivity's
 * dashboard against the StubRule's server. Each test switches the title menu to "My Displays" with
 * show(), acts on a display card through card(), inCard() or open(), and then checks both the
 * screen and the device rows read back with device(). The compose rule uses a
 * StandardTestDispatcher, so coroutines resume on the test's main thread, where toasts can show.
 * Reorders are checked through ListOrderStore, and the list is rebuilt by switching modes away and
 * back.
 */
package com.galverex.mobile

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.percentOffset
import com.galverex.mobile.prefs.ListOrderStore
import com.galverex.stub.str
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Waits until [text] shows (the stand-in answers on another thread). */
internal fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Waits until the latest toast reads [text]. */
internal fun ComposeTestRule.waitForToast(text: String) =
    waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == text }

/** The Displays mode of the dashboard, from MainActivity against the stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class DisplayListTest {
    private val stub = StubRule(signedInAs = "demo")
    // Coroutines resume on the test's main thread (as on the app's), where toasts can show.
    private val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher(TestCoroutineScheduler()))

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(compose)

    /**
     * Returns the server's own JSON row, so reading it after a UI action shows what the request
     * changed.
     */
    private fun device(id: String) = stub.server.find("devices", id)

    /** Picks [to] from the dashboard's title menu, whose title reads [from]. */
    private fun mode(from: String, to: String) {
        // A longer wait than elsewhere, because the activity has to bring up its first screen
        // before the title exists.
        compose.waitUntil(20_000) { compose.onAllNodesWithText(from).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(from).performClick()
        compose.onNodeWithText(to).performClick()
    }

    private fun show() {
        // The dashboard's title reads "My Groups" on arrival, so the menu is opened from there.
        mode("My Groups", "My Displays")
        compose.waitForText("Lobby screen")
    }

    /** The card of the display named [name]. */
    private fun card(name: String): SemanticsNodeInteraction =
        compose.onNode(hasText(name) and hasClickAction())

    /**
     * Limits the match to nodes under the node with that name, so another card's button of the
     * same kind is not picked.
     */
    private fun inCard(name: String, node: androidx.compose.ui.test.SemanticsMatcher) =
        compose.onNode(node and hasAnyAncestor(hasText(name)))

    /**
     * Taps at the card's horizontal centre but only 15% down from its top, not at its middle.
     */
    private fun open(name: String) = card(name).performTouchInput { click(percentOffset(0.5f, 0.15f)) }

    @Test
    fun theListShowsTheSeededDisplaysAndTheirStatus() {
        show()
        compose.onNodeWithText("Cafe menu").assertExists()
        compose.onNodeWithText("Window display").assertExists()
        // The three seeded displays each show a different status, so each label appears exactly
        // once.
        assertEquals(1, compose.onAllNodesWithText("active").fetchSemanticsNodes().size)
        assertEquals(1, compose.onAllNodesWithText("pending").fetchSemanticsNodes().size)
        assertEquals(1, compose.onAllNodesWithText("offline").fetchSemanticsNodes().size)
        // Only displays that report a power control get the power button.
        inCard("Lobby screen", hasContentDescription("Display on")).assertExists()
        inCard("Cafe menu", hasContentDescription("Display off")).assertExists()
        // A substring "Display" matches both "Display on" and "Display off", so an empty result
        // means Window display has no power button at all.
        assertTrue(compose.onAllNodes(hasAnyAncestor(hasText("Window display")) and hasContentDescription("Display", substring = true))
            .fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun renameSavesTheNewName() {
        show()
        inCard("Cafe menu", hasText("Rename")).performClick()
        // Leading and trailing spaces are typed on purpose; the stored name below has them
        // removed.
        compose.onNode(hasSetTextAction()).performTextReplacement("  Cafe board ")
        compose.onNodeWithText("Save").performClick()
        compose.waitForText("Cafe board")
        assertEquals("Cafe board", device("d-2").str("name"))
    }

    @Test
    fun powerOffThenOn() {
        show()
        inCard("Lobby screen", hasContentDescription("Display on")).performClick()
        compose.onNodeWithText("Put Lobby screen to sleep?").assertExists()
        compose.onNodeWithText("Sleep").performClick()
        compose.waitForToast("Lobby screen goes to sleep within about 30 seconds")
        // The server row has already changed by the time the toast shows.
        assertFalse(device("d-1").get("screenOn").asBoolean)

        // The list's refresh shows the display asleep.
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasContentDescription("Display off") and hasAnyAncestor(hasText("Lobby screen"))).fetchSemanticsNodes().isNotEmpty()
        }
        inCard("Lobby screen", hasContentDescription("Display off")).performClick()
        compose.onNodeWithText("Wake").performClick()
        compose.waitForToast("Lobby screen wakes within about 30 seconds")
        assertTrue(device("d-1").get("screenOn").asBoolean)
    }

    @Test
    fun aDraggedOrderIsKeptAfterReopening() {
        show()
        card("Window display").performTouchInput {
            down(percentOffset(0.5f, 0.15f))
            // Holding past the long-press timeout (plus 200 ms margin) starts the drag rather than
            // a scroll.
            advanceEventTime(viewConfiguration.longPressTimeoutMillis + 200)
            // 40 moves of 20 px carry the card 800 px upward, past the cards above it.
            repeat(40) { moveBy(Offset(0f, -20f)) }
            up()
        }
        compose.waitUntil(10_000) {
            // loadOrder suspends, so it is run blocking inside the poll; d-3 first means Window
            // display was saved at the top.
            runBlocking { ListOrderStore.loadOrder(compose.activity, "devices") }.firstOrNull() == "d-3"
        }
        // After the drag the title reads "My Devices"; switching to Groups and back rebuilds the
        // list from the saved order.
        mode("My Devices", "My Groups")
        show()
        compose.waitUntil(10_000) {
            // Compares top edges in root coordinates: the dragged card must sit above Lobby screen
            // after rebuilding.
            card("Window display").fetchSemanticsNode().boundsInRoot.top <
                card("Lobby screen").fetchSemanticsNode().boundsInRoot.top
        }
    }

    @Test
    fun anInactiveDisplayOpensActivationAndAnActiveOneItsPlaylists() {
        show()
        open("Window display")
        compose.waitForText("Activate Display")
        compose.waitForText("Plan: Not activated")
        // An inactive display opens activation, so no playlist controls are offered.
        compose.onNodeWithText("New playlist").assertDoesNotExist()

        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("Lobby screen")
        open("Lobby screen")
        compose.waitForText("New playlist")
        compose.onNodeWithText("Activate Display").assertDoesNotExist()
    }

    @Test
    fun aGroupMemberNotActivatedOpensActivation() {
        // Adds d-3 to group g-1's members in the server data, so the group's detail lists Window
        // display.
        stub.server.find("groups", "g-1").getAsJsonArray("deviceIds").add("d-3")
        compose.waitForText("Ground floor")
        compose.onNodeWithText("Ground floor").performClick()
        compose.waitForText("Window display")
        compose.onNodeWithText("Window display").performClick()
        // Its plans loaded, so no call is left in flight for the next test.
        compose.waitForText("Plan: Not activated")
        compose.onNodeWithText("New playlist").assertDoesNotExist()
    }
}
