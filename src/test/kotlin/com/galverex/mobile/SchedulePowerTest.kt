/*
 * Drives PowerScheduleScreen inside GalveRexTheme against the server that StubRule provides,
 * signed in as "demo", and checks both what the screen shows and what lands in the server's
 * powerSchedules table. Each test starts from open(), which seeds one group holding display d-1
 * and routes GET mobile/groups to that table. Each test then calls show() itself, so the screen's
 * first load sees the seeded rows. One test creates a schedule for a group and then edits it to
 * cover two displays. The other switches a stored schedule off, resets it and deletes it.
 */
package com.galverex.mobile

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.galverex.mobile.ui.GalveRexTheme
import com.galverex.mobile.ui.PowerScheduleScreen
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Power schedules as Controls opens them. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
// Tall enough that every form fits without scrolling (a wider screen sets a dialog holding a
// text field measuring without end under Robolectric).
@Config(qualifiers = "w320dp-h2000dp")
class SchedulePowerTest {
    private val stub = StubRule(signedInAs = "demo")
    // Answers resume on the test's main thread, as Retrofit's callbacks do on a device.
    private val compose = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())

    /**
     * The stub rule is outer, so its before step runs ahead of the compose rule starting the
     * activity and its after step runs once the compose rule has finished.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(compose)

    @Before
    fun open() {
        val server = stub.server
        // The group lists d-1 in deviceIds with deviceCount 1; the form shows it as "Front of
        // house (1)", and the test expects d-1 to be named "Lobby screen" in the list.
        server.table("groups").add(JsonParser.parseString(
            """{"id": "g-1", "name": "Front of house", "deviceCount": 1, "deviceIds": ["d-1"]}"""))
        // The groups' own routes serve this path; registered later, this one answers only without them.
        server.route("GET", "mobile/groups") { server.table("groups") }
    }

    /**
     * Called by each test rather than in open(), so switchOffResetAndDelete can add its schedule
     * row before the screen loads.
     */
    private fun show() = compose.setContent { GalveRexTheme { PowerScheduleScreen(onBack = {}) } }

    /**
     * Polls for up to ten seconds until at least one node shows the text, or contains it when
     * substring is true; answers arrive through the StandardTestDispatcher, not at once.
     */
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * single() throws unless the table holds exactly one schedule, so every read also checks that
     * an edit updated the row instead of adding one.
     */
    private fun saved(): JsonObject = stub.server.table("powerSchedules").single().asJsonObject

    // The day boxes come first in the form, Monday to Sunday.
    private fun dayBox(day: Int) = compose.onAllNodes(isToggleable())[day]

    @Test
    fun createForAGroupThenEditForTwoDisplays() {
        show()
        waitFor("No schedule: your displays stay on.")
        compose.onNodeWithText("Add a schedule").performClick()
        waitFor("New power schedule")
        // onNode fails on more than one match; the name field is the only node with a set-text
        // action at this point.
        compose.onNode(hasSetTextAction()).performTextInput("Store hours")
        // No open day: Save stays off.
        for (day in 0..5) dayBox(day).performClick()
        // Before any target is picked, the form counts 2 displays.
        waitFor("Create for 2 display(s)")
        compose.onNodeWithText("Create for 2 display(s)").assertIsNotEnabled()
        // Reopening Monday alone enables Save; the saved week later reads Mon 09:00–21:00 with
        // every other day closed, which gives the form's default hours.
        dayBox(0).performClick()
        compose.onNodeWithText("Create for 2 display(s)").assertIsEnabled()

        compose.onNodeWithText("Groups").performClick()
        // Switching to Groups and picking the one group narrows the count to that group's single
        // display.
        compose.onNodeWithText("Front of house (1)").performClick()
        compose.onNodeWithText("Create for 1 display(s)").performClick()
        waitFor("Standby · 1 display (Lobby screen)")
        compose.onNodeWithText("Mon 09:00–21:00 · Tue–Sun closed").assertExists()
        // A group pick is stored under groupIds as the group's id, not expanded into deviceIds.
        assertEquals("""["g-1"]""", saved().get("groupIds").toString())
        assertEquals(false, saved().get("allDisplays").asBoolean)

        // Edit: the displays it covers come back picked; one more is added.
        compose.onNodeWithText("Edit").performClick()
        // Cafe menu appearing shows that the edit form has loaded its display list; tapping it
        // adds that display to d-1, which comes back already picked.
        waitFor("Cafe menu")
        compose.onNodeWithText("Cafe menu").performClick()
        compose.onNodeWithText("Save for 2 display(s)").performClick()
        waitFor("Standby · 2 displays (Lobby screen, Cafe menu)")
        assertEquals("""["d-1","d-2"]""", saved().get("deviceIds").toString())
        // After the edit the target is stored as device ids in the order picked, and groupIds is
        // emptied.
        assertEquals("[]", saved().get("groupIds").toString())
    }

    @Test
    fun switchOffResetAndDelete() {
        // Seeds an enabled schedule covering all displays, with one closed date, so the switch
        // starts on and the list has a Closed line for the reset to remove.
        stub.server.table("powerSchedules").add(JsonParser.parseString(
            """{"id": "ps-1", "name": "Store hours", "week": [null, {"on": "09:00", "off": "21:00"}, null, null, null, null, null],
               "closedDates": ["2030-12-25"], "offMode": "standby", "enabled": true, "allDisplays": true, "groupIds": [], "deviceIds": []}"""))
        show()
        waitFor("Store hours")
        compose.onNodeWithText("Closed: 2030-12-25").assertExists()

        // The enabled switch is the only toggleable node on the list, so onNode finds it without
        // an index.
        compose.onNode(isToggleable()).performClick()
        // Retries assertIsOff until it stops throwing, then checks that the change reached the
        // stored row.
        compose.waitUntil(10_000) { runCatching { compose.onNode(isToggleable()).assertIsOff() }.isSuccess }
        assertEquals(false, saved().get("enabled").asBoolean)
        assertEquals("Schedule switched off: the displays stay on", ShadowToast.getTextOfLatestToast())

        compose.onNodeWithText("Reset to default").performClick()
        // Reset and Delete each open a confirm dialog whose button has the same text, so the match
        // is narrowed to nodes inside a dialog.
        compose.onNode(hasText("Reset") and hasAnyAncestor(isDialog())).performClick()
        waitFor("Mon–Sun all day")
        assertEquals("[]", saved().get("closedDates").toString())
        compose.onNodeWithText("Closed: 2030-12-25").assertDoesNotExist()

        compose.onNodeWithText("Delete").performClick()
        compose.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        waitFor("No schedule: your displays stay on.")
        // Deleting removes the row from the table; it does not just disable it.
        assertEquals(0, stub.server.table("powerSchedules").size())
    }
}
