/*
 * Tests GroupDetailScreen for seeded groups g-1 and g-2 against the StubRule's server. open()
 * composes the screen as MainActivity would, captures the DeviceDto handed to onOpenMember, and
 * waits for the group's name. The tests manage the group's displays through the "Manage displays"
 * dialog, send a playlist to the group, and open a member. Each result is checked in the server's
 * groups and devices rows, with waits keyed on dialog titles appearing or disappearing.
 */
package com.galverex.mobile

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.ui.GalveRexTheme
import com.galverex.mobile.ui.GroupDetailScreen
import com.galverex.stub.str
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A group opened from the list: its members, managing them, sending a playlist, opening a member. */
@RunWith(RobolectricTestRunner::class)
class GroupDetailTest {
    private val stub = StubRule(signedInAs = "demo")
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(compose)

    /**
     * Set by onOpenMember when a member row is tapped; null until then.
     */
    private var member: DeviceDto? = null

    /** Opens the group as MainActivity does. */
    private fun open(groupId: String, name: String) {
        compose.setContent {
            GalveRexTheme {
                GroupDetailScreen(groupId = groupId, onBack = {}, onOpenMember = { member = it })
            }
        }
        waitForText(name)
    }

    /**
     * Exact-text match, up to 10 seconds.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Waits until no node has the text, used to know that a dialog closed.
     */
    private fun waitForNoText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
    }

    private fun device(id: String) = stub.server.find("devices", id)

    @Test
    fun addTwoDisplaysThenSendThemAPlaylist() {
        // g-2 starts with no displays, as the empty-group test below relies on.
        open("g-2", "Food court")
        compose.onNodeWithText("Manage displays").performClick()
        waitForText("Displays in group")
        // A tick that is cancelled is not kept for the next opening.
        compose.onNodeWithText("Cafe menu").performClick()
        compose.onNodeWithText("Cancel").performClick()
        waitForNoText("Displays in group")
        compose.onNodeWithText("Manage displays").performClick()
        waitForText("Displays in group")
        compose.onNodeWithText("Lobby screen").performClick()
        compose.onNodeWithText("Cafe menu").performClick()
        // Ticking Lobby screen and then Cafe menu saves them in that order: d-1, d-2.
        compose.onNodeWithText("Save").performClick()

        waitForNoText("Displays in group")
        assertEquals(listOf("d-1", "d-2"), stub.server.find("groups", "g-2").getAsJsonArray("deviceIds").map { it.asString })
        compose.onNodeWithText("Lobby screen").assertExists()
        compose.onNodeWithText("Cafe menu").assertExists()
        compose.onNodeWithText("Window display").assertDoesNotExist()

        compose.onNodeWithText("Send playlist").performClick()
        waitForText("Lunch menu")
        compose.onNodeWithText("Morning loop").assertExists()
        // A playlist without media is not offered.
        compose.onNodeWithText("Empty draft").assertDoesNotExist()
        // Sending stays disabled until a playlist is chosen.
        compose.onNodeWithText("Send to Food court").assertIsNotEnabled()
        compose.onNodeWithText("Lunch menu").performClick()
        compose.onNodeWithText("Send to Food court").performClick()

        // Both members got the playlist, so the count reads 2 of 2.
        waitForText("Sent \"Lunch menu\" to 2 of 2 displays")
        compose.onNodeWithText("Send to Food court").assertDoesNotExist()
        for (id in listOf("d-1", "d-2")) {
            assertEquals("gp-3", device(id).str("chosenPlaylistId"))
            assertEquals("Lunch menu", device(id).str("chosenPlaylistName"))
        }
        // d-3 is not in the group, so it has no chosen playlist; str gives null for the missing
        // property.
        assertNull(device("d-3").str("chosenPlaylistId"))
    }

    @Test
    fun aGroupWithoutDisplaysHasNothingToSend() {
        open("g-2", "Food court")
        compose.onNodeWithText("Send playlist").performClick()
        waitForText("This group has no displays yet. Add them with Manage displays first.")
        compose.onNodeWithText("Send to Food court").assertIsNotEnabled()
    }

    @Test
    fun openAMember() {
        open("g-1", "Ground floor")
        waitForText("Lobby screen")
        compose.onNodeWithText("Lobby screen").performClick()

        // The click hands the member straight to the callback, which the test reads back here.
        assertEquals("d-1", member?.id)
        assertTrue(member!!.activated)
    }
}
