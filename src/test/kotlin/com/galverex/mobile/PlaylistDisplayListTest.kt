/*
 * Exercises PlaylistListScreen for a single display. The tests create a playlist owned by the
 * display, rename and delete one, send a playlist to displays picked in a dialog, reload when
 * reloadKey changes, and recover from a failed load through Retry. open() clears that display's
 * saved order, builds the DeviceDto from the server's device row with Gson, and waits for a text
 * that proves the first load has finished. Between steps the tests change server rows or downPaths
 * to see how the screen reacts.
 */
package com.galverex.mobile

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.network.PlaylistSummaryDto
import com.galverex.mobile.prefs.ListOrderStore
import com.galverex.mobile.ui.GalveRexTheme
import com.galverex.mobile.ui.PlaylistListScreen
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A display's playlists, as MainActivity opens them for a tapped display, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class PlaylistDisplayListTest {
    private val stub = StubRule(signedInAs = "demo")
    private val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * StubRule wraps the compose rule, so the server is ready before the activity starts.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(compose)

    /**
     * Receives the playlist passed to onOpenPlaylist, and stays null until the screen opens one.
     */
    private var opened: PlaylistSummaryDto? = null
    /**
     * Compose state read inside the setContent lambda, so assigning it recomposes
     * PlaylistListScreen with the new key.
     */
    private var reloadKey by mutableStateOf(0)

    /**
     * waitText defaults to Welcome loop, the shared playlist listed for every display. The d-1
     * tests wait for Lobby news instead, and the failure test waits for Retry.
     */
    private fun open(deviceId: String, waitText: String = "Welcome loop") {
        // The saved order outlives a test; each starts from the stand-in's order.
        runBlocking { ListOrderStore.saveOrder(compose.activity, "playlists_$deviceId", emptyList()) }
        // The DeviceDto is decoded from the JSON the server stores, so the screen sees the device
        // exactly as it is seeded.
        val device = Gson().fromJson(stub.server.find("devices", deviceId), DeviceDto::class.java)
        compose.setContent {
            GalveRexTheme {
                PlaylistListScreen(device = device, reloadKey = reloadKey, onBack = {}, onOpenPlaylist = { opened = it })
            }
        }
        waitFor(waitText)
    }

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun waitGone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    private fun playlist(name: String): JsonObject? =
        stub.server.table("playlists").map { it.asJsonObject }.firstOrNull { it.get("name").asString == name }

    @Test
    fun createsAPlaylistOnTheDisplayAndOpensIt() {
        open("d-2")
        // The shared playlist is listed for every display.
        compose.onNodeWithText("Empty · All displays").assertExists()
        compose.onNodeWithText("New playlist").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Lunch specials")
        compose.onNodeWithText("Create").performClick()
        waitGone("Playlist name")

        // The new playlist is opened right after creation and is stored with d-2 as its deviceId.
        assertEquals("Lunch specials", opened!!.name)
        assertEquals("d-2", playlist("Lunch specials")!!.get("deviceId").asString)
        // It must also be listed on the screen once the dialog closes.
        waitFor("Lunch specials")
    }

    @Test
    fun renamesAndDeletesADisplaysPlaylist() {
        open("d-1", "Lobby news")
        // Cards: the shared "Welcome loop", then "Lobby news".
        compose.onAllNodesWithContentDescription("More options")[1].performClick()
        compose.onNodeWithText("Rename").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Lobby headlines")
        // The rename dialog on this screen confirms with Save.
        compose.onNodeWithText("Save").performClick()
        waitGone("Rename playlist")
        waitFor("Lobby headlines")
        assertEquals("Lobby headlines", stub.server.find("playlists", "pl-lobby").get("name").asString)

        compose.onAllNodesWithContentDescription("More options")[1].performClick()
        compose.onNodeWithText("Delete").performClick()
        // The confirm dialog here asks "Delete playlist?", and the next Delete is its button.
        waitFor("Delete playlist?")
        compose.onNodeWithText("Delete").performClick()
        waitGone("Lobby headlines")
        assertNull(playlist("Lobby headlines"))
    }

    @Test
    fun playOffersTheAccountsDisplaysAndSends() {
        open("d-1", "Lobby news")
        // Index 1 is the Lobby news card, which comes second after the shared playlist.
        compose.onAllNodesWithContentDescription("Play on selected display")[1].performClick()
        // The dialog leaves its spinner once the displays are in.
        waitFor("Cafe menu")
        // The matcher limits the click to the dialog's entry, in case the same name also shows on
        // the screen behind it.
        compose.onNode(hasText("Lobby screen") and hasAnyAncestor(isDialog())).performClick()
        compose.onNodeWithText("Play here").performClick()
        // The confirmation counts the displays that the playlist was sent to.
        waitFor("\"Lobby news\" sent to 1 display")

        val lobby = stub.server.find("devices", "d-1")
        assertEquals("pl-lobby", lobby.get("runningPlaylistId").asString)
        assertEquals("Lobby news", lobby.get("chosenPlaylistName").asString)
        // d-2 was not chosen, so its row must not even gain a runningPlaylistId field.
        assertEquals(false, stub.server.find("devices", "d-2").has("runningPlaylistId"))
    }

    @Test
    fun aReloadedListKeepsRefreshingQuietly() {
        open("d-1", "Lobby news")
        // A new reloadKey, as the way back from the editor gives, loads the list again.
        stub.server.find("playlists", "pl-lobby").addProperty("name", "Lobby headlines")
        // A changed key triggers a new load, which picks up the renamed playlist.
        reloadKey = 1
        waitFor("Lobby headlines")
        // This second rename also shows without reloadKey changing again, so after a reload the
        // list keeps fetching on its own.
        stub.server.find("playlists", "pl-lobby").addProperty("name", "Lobby today")
        waitFor("Lobby today")
    }

    @Test
    fun aListThatFailsToLoadIsFetchedAgainOnRetry() {
        // Failing this path before open makes the first load fail, so open waits for the Retry
        // control instead of a playlist.
        stub.server.downPaths += "mobile/tvs/d-1/playlists"
        open("d-1", "Retry")
        // Clearing downPaths lets the retry succeed.
        stub.server.downPaths.clear()
        compose.onNodeWithText("Retry").performClick()
        waitFor("Lobby news")
        // The Retry control must be gone once the list has loaded.
        waitGone("Retry")
    }
}
