/*
 * Exercises AllPlaylistsScreen embedded as the dashboard embeds it. The tests create a shared
 * playlist, rename and delete one, keep a dragged order across a remount, and play a playlist on
 * several displays. Each test starts with open(), which clears the saved order, sets the content
 * and waits for the first load. The class holds Compose state that tests change to act as the
 * dashboard would: bumping createTrigger opens the create dialog, and toggling shown removes the
 * screen and adds it back. Results are checked both on screen and in the server's tables.
 */
package com.galverex.mobile

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.network.PlaylistSummaryDto
import com.galverex.mobile.prefs.ListOrderStore
import com.galverex.mobile.ui.AllPlaylistsScreen
import com.galverex.mobile.ui.GalveRexTheme
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** All playlists, as the dashboard's Playlists mode shows them, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class PlaylistAllTest {
    private val stub = StubRule(signedInAs = "demo")
    private val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * StubRule wraps the compose rule, so it applies before the activity is launched, and its
     * cleanup runs after the activity is gone.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(compose)

    /**
     * Bumped in place of the dashboard's "+" button; the create dialog opens when the value
     * changes.
     */
    private var createTrigger by mutableIntStateOf(0)
    /**
     * Setting this to false removes AllPlaylistsScreen from composition, and setting it to true
     * adds it back, which makes it fetch the list again.
     */
    private var shown by mutableStateOf(true)
    /**
     * Set by onOpenPlaylist. The device is null for a shared playlist, as the create test asserts.
     */
    private var opened: Pair<DeviceDto?, PlaylistSummaryDto>? = null

    private fun open() {
        // The saved order outlives a test; each starts from the stand-in's order.
        runBlocking { ListOrderStore.saveOrder(compose.activity, "all_playlists", emptyList()) }
        compose.setContent {
            GalveRexTheme {
                // As DeviceDashboard calls it in its Playlists mode.
                if (shown) {
                    AllPlaylistsScreen(embedded = true, refreshKey = 0, createTrigger = createTrigger,
                        onOpenPlaylist = { device, playlist -> opened = device to playlist })
                }
            }
        }
        // Lobby news is expected in the loaded list, so open returns only after the first fetch
        // has rendered.
        waitFor("Lobby news")
    }

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun waitGone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /**
     * Looks up a playlist by name in the server's raw table. It returns null when none matches,
     * which the delete check relies on.
     */
    private fun playlist(name: String): JsonObject? =
        stub.server.table("playlists").map { it.asJsonObject }.firstOrNull { it.get("name").asString == name }

    /**
     * Vertical position of a node's bounds, used to compare the order of rows on screen.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun createsASharedPlaylistAndOpensItButNotOneWithoutAName() {
        open()
        createTrigger++ // the dashboard's "+"
        waitFor("New playlist")
        // A name made only of spaces must keep Create disabled.
        compose.onNode(hasSetTextAction()).performTextInput("   ")
        compose.onNodeWithText("Create").assertIsNotEnabled()

        // performTextReplacement replaces the spaces rather than appending to them.
        compose.onNode(hasSetTextAction()).performTextReplacement("Morning menu")
        compose.onNodeWithText("Create").assertIsEnabled().performClick()
        // The field label disappearing shows that the dialog has closed after creation.
        waitGone("Playlist name")

        // A null device means the playlist was opened as a shared one. The stored row confirms
        // this with a JSON null deviceId and the same id the screen passed on.
        assertNull(opened!!.first)
        assertEquals("Morning menu", opened!!.second.name)
        val stored = playlist("Morning menu")!!
        assertTrue(stored.get("deviceId").isJsonNull)
        assertEquals(opened!!.second.id, stored.get("id").asString)
    }

    @Test
    fun renamesAndDeletesASharedPlaylist() {
        open()
        // Rows: the shared "Welcome loop" first, then the display's "Lobby news".
        compose.onAllNodesWithContentDescription("More options")[0].performClick()
        compose.onNodeWithText("Rename").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Welcome back")
        compose.onNodeWithText("Confirm").performClick()
        waitGone("Rename playlist")
        waitFor("Welcome back")
        // pl-welcome is the id behind the row first shown as Welcome loop, and the new name must
        // reach the server.
        assertEquals("Welcome back", stub.server.find("playlists", "pl-welcome").get("name").asString)

        compose.onAllNodesWithContentDescription("More options")[0].performClick()
        compose.onNodeWithText("Delete").performClick()
        waitFor("Delete \"Welcome back\" and all media saved only in this playlist?")
        // This Delete is the confirm button of the dialog that names the playlist, found after the
        // menu item of the same text was clicked.
        compose.onNodeWithText("Delete").performClick()
        waitGone("Welcome back")
        assertNull(playlist("Welcome back"))
        // Deleting one playlist must leave the other in place.
        compose.onNodeWithText("Lobby news").assertExists()
    }

    @Test
    fun aReorderIsKeptAfterReopening() {
        open()
        // The starting order from the server puts Welcome loop above Lobby news.
        assertTrue(top("Welcome loop") < top("Lobby news"))
        // Long press on the card's edge, then drag it one row down.
        val card = compose.onNodeWithText("Welcome loop").onParent()
        // Each move is an eighth of the card's height, so twelve moves cover 1.5 card heights,
        // which is enough to pass the next row.
        val step = card.fetchSemanticsNode().size.height / 8f
        card.performTouchInput {
            down(Offset(centerX, 3f))
            // Holding 300 ms beyond the long-press timeout makes sure the press counts as long
            // before any movement.
            advanceEventTime(viewConfiguration.longPressTimeoutMillis + 300)
            repeat(12) {
                moveBy(Offset(0f, step))
                advanceEventTime(50)
            }
            up()
        }
        // Waits for the swap to show on screen before the remount.
        compose.waitUntil(10_000) { top("Lobby news") < top("Welcome loop") }

        // Taking the screen out of composition forgets its remembered state, so the order seen
        // after it returns has to come from what was saved.
        shown = false
        compose.waitForIdle()
        // A playlist added meanwhile shows once the list has been fetched again.
        stub.server.table("playlists").add(JsonObject().apply {
            addProperty("id", "pl-late"); addProperty("name", "Evening"); addProperty("status", "ready")
            // deviceId is set to JSON null, the same value the create test finds on a shared
            // playlist.
            addProperty("version", 1); add("deviceId", null); add("items", JsonArray())
        })
        shown = true
        waitFor("Evening")
        // The saved order holds for the known playlists, and the late one is placed after them.
        assertTrue(top("Lobby news") < top("Welcome loop"))
        assertTrue(top("Welcome loop") < top("Evening"))
    }

    @Test
    fun playsAPlaylistOnTwoDisplaysAndShowsBothPlayingIt() {
        open()
        // Index 0 is the row of Welcome loop, the first in the list.
        compose.onAllNodesWithContentDescription("Play on display")[0].performClick()
        waitFor("Play \"Welcome loop\" on")
        // The display that is not activated is not offered.
        assertTrue(compose.onAllNodesWithText("Window display").fetchSemanticsNodes().isEmpty())
        // Choosing all displays selects the two that are offered, and the send button then reads
        // Play on 2.
        compose.onNodeWithText("All displays (2)").performClick()
        compose.onNodeWithText("Play on 2").performClick()
        waitGone("Play \"Welcome loop\" on")

        // Both displays must now run pl-welcome on the server.
        for (id in listOf("d-1", "d-2")) {
            assertEquals("pl-welcome", stub.server.find("devices", id).get("runningPlaylistId").asString)
        }
        // Reopening the dialog shows each display's state for this playlist: one online and
        // playing it, one offline and waiting.
        compose.onAllNodesWithContentDescription("Play on display")[0].performClick()
        waitFor("Online · playing it now")
        compose.onNodeWithText("Offline · plays it when it is back").assertExists()
        // After the send, Play on 2 remains enabled.
        compose.onNodeWithText("Play on 2").assertIsEnabled()
    }
}
