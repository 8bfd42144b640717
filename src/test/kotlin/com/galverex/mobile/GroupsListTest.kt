/*
 * Tests GroupsListScreen in its embedded form against the StubRule's server: creating, renaming,
 * deleting and dragging groups. open() clears the saved order, composes the screen under the
 * current ViewModelStoreOwner, and waits for the seeded groups. Replacing owner re-keys the
 * composition, so the screen gets a fresh view model, as when it is opened again. createTrigger
 * stands in for the dashboard's "+" button. Checks read the server's groups table and the order
 * that ListOrderStore saved, and on-screen order comes from node positions.
 */
package com.galverex.mobile

import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import com.galverex.mobile.network.DeviceGroupSummaryDto
import com.galverex.mobile.prefs.ListOrderStore
import com.galverex.mobile.ui.GalveRexTheme
import com.galverex.mobile.ui.GroupsListScreen
import com.galverex.stub.str
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Groups mode of the dashboard: list, create, rename, delete and reorder against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class GroupsListTest {
    private val stub = StubRule(signedInAs = "demo")
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(compose)

    /**
     * Passed to the screen as createTrigger; raising it opens the create dialog, as the test below
     * relies on.
     */
    private var createTrigger by mutableIntStateOf(0)
    /**
     * The group handed to onOpenGroup, read after a create.
     */
    private var opened: DeviceGroupSummaryDto? = null

    /** A new owner gives a new view model, as a screen opened afresh does. */
    private var owner by mutableStateOf(newOwner())

    private fun newOwner() = object : ViewModelStoreOwner {
        override val viewModelStore = ViewModelStore()
    }

    private fun groups() = stub.server.table("groups").map { it.asJsonObject }

    /**
     * Reads back the order the screen saved for "groups"; the call suspends, so it runs blocking.
     */
    private fun savedOrder() = runBlocking { ListOrderStore.loadOrder(compose.activity, "groups") }

    /** Shows the screen as the dashboard does and waits for the seeded groups. */
    private fun open() {
        // The saved order is the app's own; a test starts without one.
        runBlocking { ListOrderStore.saveOrder(compose.activity, "groups", emptyList()) }
        compose.setContent {
            GalveRexTheme {
                // key(owner) drops and rebuilds everything under it when owner changes, so the
                // screen asks the new store for its view model.
                key(owner) {
                    CompositionLocalProvider(LocalViewModelStoreOwner provides owner) {
                        GroupsListScreen(onBack = {}, onOpenGroup = { opened = it }, embedded = true, createTrigger = createTrigger)
                    }
                }
            }
        }
        waitForText("Food court")
    }

    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitForNoText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
    }

    /**
     * The node's top edge in root coordinates; a smaller value means the node is higher on screen.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun createAGroupFromThePlusButton() {
        open()
        createTrigger++
        waitForText("Create group")
        // An empty or blank name can't be created.
        compose.onNodeWithText("Create").assertIsNotEnabled()
        // Three spaces still count as blank, so Create stays disabled.
        compose.onNode(hasSetTextAction()).performTextInput("   ")
        compose.onNodeWithText("Create").assertIsNotEnabled()

        compose.onNode(hasSetTextAction()).performTextReplacement("Entrance")
        compose.onNodeWithText("Create").performClick()
        // The callback that closes the dialog also opens the new group.
        waitForNoText("Create group")

        assertEquals("Entrance", opened!!.name)
        // The new group is appended to the server's table, so it is the last row.
        assertEquals(opened!!.id, groups().last().str("id"))
        // The two seeded groups plus the new one.
        assertEquals(3, groups().size)
        compose.onNodeWithText("Entrance").assertExists()
    }

    @Test
    fun renameAGroup() {
        open()
        // The second "More" button belongs to Food court, g-2, as the check below confirms.
        compose.onAllNodesWithContentDescription("More")[1].performClick()
        compose.onNodeWithText("Rename").performClick()
        waitForText("Rename group")
        compose.onNode(hasSetTextAction()).performTextReplacement("Lunch corner")
        compose.onNodeWithText("Save").performClick()

        waitForNoText("Rename group")
        waitForText("Lunch corner")
        assertEquals("Lunch corner", groups().single { it.str("id") == "g-2" }.str("name"))
        compose.onNodeWithText("Food court").assertDoesNotExist()
    }

    @Test
    fun aFailedRenameKeepsTheDialogOpenWithTheError() {
        open()
        compose.onAllNodesWithContentDescription("More")[1].performClick()
        compose.onNodeWithText("Rename").performClick()
        waitForText("Rename group")
        // The group goes away on the server meanwhile.
        stub.server.table("groups").remove(stub.server.find("groups", "g-2"))
        compose.onNode(hasSetTextAction()).performTextReplacement("Lunch corner")
        compose.onNodeWithText("Save").performClick()

        waitForText("Not found")
        compose.onNodeWithText("Rename group").assertExists()
        // The typed name is still in the field, so a retry does not lose it.
        compose.onNodeWithText("Lunch corner").assertExists()
    }

    @Test
    fun deleteAGroup() {
        open()
        // The first "More" button belongs to Ground floor, g-1.
        compose.onAllNodesWithContentDescription("More")[0].performClick()
        compose.onNodeWithText("Delete").performClick()
        waitForText("Delete \"Ground floor\"? Displays are not removed.")
        compose.onNodeWithText("Delete").performClick()

        waitForNoText("Ground floor")
        assertNull(groups().firstOrNull { it.str("id") == "g-1" })
        // The displays stay.
        assertEquals(3, stub.server.table("devices").size())
    }

    @Test
    fun aDraggedGroupKeepsItsPlaceAfterReopening() {
        open()
        assertTrue(top("Ground floor") < top("Food court"))
        // The distance between the two rows; 10 moves of step / 8 carry Food court 1.25 rows up,
        // past Ground floor.
        val step = top("Food court") - top("Ground floor")
        compose.onNodeWithText("Food court").performTouchInput {
            down(center)
            advanceEventTime(viewConfiguration.longPressTimeoutMillis + 200)
            repeat(10) { moveBy(Offset(0f, -step / 8)) }
            up()
        }
        // waitForIdle inside the poll lets the pending save run before the stored order is read.
        compose.waitUntil(10_000) { compose.waitForIdle(); savedOrder() == listOf("g-2", "g-1") }
        assertTrue(top("Food court") < top("Ground floor"))

        // Opened afresh: a new view model loads the server's order and applies the saved one.
        owner = newOwner()
        compose.waitForIdle()
        waitForText("Food court")
        assertTrue(top("Food court") < top("Ground floor"))
        // The server keeps its own order: the reorder is kept only in the app's saved order.
        assertEquals(listOf("g-1", "g-2"), groups().map { it.str("id") })
    }
}
