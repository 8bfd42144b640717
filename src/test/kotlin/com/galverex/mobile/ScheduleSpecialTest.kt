/*
 * Drives SpecialSchedulesScreen against the StubRule server and opens its create form by
 * incrementing trigger, as the dashboard's "+" would. open() seeds one ready playlist bound to d-2
 * and routes GET mobile/tvs/{id}/playlists to the playlists for that display id. It then renders
 * the screen reading trigger, so a later trigger++ recomposes the screen with a new value. The
 * tests create, edit and delete a schedule, check that a picked date keeps ASCII digits under a
 * Persian locale, and check that a display with no playlist cannot be scheduled.
 */
package com.galverex.mobile

import android.app.DatePickerDialog
import android.content.DialogInterface
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.galverex.mobile.ui.GalveRexTheme
import com.galverex.mobile.ui.SpecialSchedulesScreen
import com.galverex.stub.str
import com.google.gson.JsonParser
import java.time.LocalDate
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Special schedules as the dashboard's Schedules mode shows them; its "+" bumps the trigger. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
// Tall enough that every form fits without scrolling (a wider screen sets a dialog holding a
// text field measuring without end under Robolectric).
@Config(qualifiers = "w320dp-h2000dp")
class ScheduleSpecialTest {
    private val stub = StubRule(signedInAs = "demo")
    // Answers resume on the test's main thread (as Retrofit's main-thread callbacks do on a
    // device), not inline on OkHttp's thread.
    private val compose = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(compose)

    /**
     * Compose state, so a change recomposes the screen with the new createTrigger; a plain var
     * would not be seen after the first composition.
     */
    private var trigger by mutableIntStateOf(0)

    @Before
    fun open() {
        val server = stub.server
        // deviceId ties the playlist to d-2, the display the test picks as Cafe menu; the route
        // below filters on this field.
        server.table("playlists").add(JsonParser.parseString(
            """{"id": "p-lunch", "name": "Lunch menu", "status": "ready", "version": 1, "deviceId": "d-2"}"""))
        // The playlists' own routes serve this path; registered later, this one answers only without them.
        server.route("GET", "mobile/tvs/{id}/playlists") { call ->
            server.table("playlists").filter { it.asJsonObject.str("deviceId") == call.param("id") }
        }
        // Composed before each test body, so any table change a test makes afterwards is seen only
        // by requests made after that change.
        compose.setContent { GalveRexTheme { SpecialSchedulesScreen(createTrigger = trigger) } }
    }

    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun createEditAndDeleteASpecialSchedule() {
        waitFor("No special schedule yet", substring = true)
        trigger++
        waitFor("New special schedule")
        // The name field is the only text field in the form at this point.
        compose.onNode(hasSetTextAction()).performTextInput("Lunch deals")
        waitFor("Cafe menu")
        compose.onNodeWithText("Cafe menu").performClick()
        // Picking a display requests that display's playlists through the route above, which is
        // why Lunch menu is awaited only after the pick.
        waitFor("Lunch menu")
        compose.onNodeWithText("Lunch menu").performClick()
        // Tapping Mon and Fri yields [1,5] below, so no day starts picked; the times stay at the
        // defaults, shown later as 09:00–17:00.
        compose.onNodeWithText("Mon").performClick()
        compose.onNodeWithText("Fri").performClick()
        compose.onNodeWithText("Create").performClick()

        // The card title joins the playlist name and the display name.
        waitFor("Lunch menu · Cafe menu")
        compose.onNodeWithText("09:00–17:00 · Mon, Fri").assertExists()
        val saved = stub.server.table("specialSchedules").single().asJsonObject
        assertEquals("d-2", saved.str("deviceId"))
        // Days are stored as numbers with Monday as 1, so Mon and Fri give [1,5].
        assertEquals("[1,5]", saved.get("daysOfWeek").toString())

        // Edit: a tap on the card opens it; all day replaces the times.
        compose.onNodeWithText("Lunch deals").performClick()
        waitFor("Edit special schedule")
        // Turning this switch on stores fullDay as true, which the card then shows as "All day" in
        // place of the times.
        compose.onNode(isToggleable() and hasAnySibling(hasText("All day"))).performClick()
        compose.onNodeWithText("Save").performClick()
        waitFor("All day · Mon, Fri")
        assertEquals(true, stub.server.table("specialSchedules").single().asJsonObject.get("fullDay").asBoolean)

        // "+" while one is open gives an empty form, not a copy of the open one.
        compose.onNodeWithText("Lunch deals").performClick()
        waitFor("Edit special schedule")
        trigger++
        waitFor("New special schedule")
        compose.onNodeWithText("Lunch deals").assertDoesNotExist()
        // Close leaves the form so the card's menu can be reached.
        compose.onNodeWithContentDescription("Close").performClick()

        // Delete from the card's menu.
        compose.onAllNodes(hasClickAction()).filter(!hasText("Lunch deals")).onFirst().performClick()
        // The line above opens the card's menu, taken as the first clickable node other than the
        // card itself. The first Delete is the menu item, and the second is the confirm button;
        // onNodeWithText would fail if both were on screen at once.
        compose.onNodeWithText("Delete").performClick()
        compose.onNodeWithText("Delete").performClick()
        waitFor("No special schedule yet", substring = true)
        assertEquals(0, stub.server.table("specialSchedules").size())
    }

    /**
     * +fa runs this test under the Persian locale; LocalDate.toString always writes ISO form with
     * ASCII digits, so the assert needs the screen to write the date the same way.
     */
    @Test
    @Config(qualifiers = "+fa")
    fun aPickedDateIsWrittenInPlainDigitsWhateverThePhonesLanguage() {
        waitFor("No special schedule yet", substring = true)
        trigger++
        waitFor("From today")
        compose.onNodeWithText("From today").performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Clear appearing shows that a date is now set; the dialog was confirmed with its initial
        // date, which the assert expects to be today.
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText("Clear").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText(LocalDate.now().toString()).assertExists()
    }

    @Test
    fun aDisplayWithoutPlaylistsCannotBeScheduled() {
        // The screen is already composed, but playlists are requested only when a display is
        // picked, so emptying the table now leaves that request with nothing.
        stub.server.table("playlists").let { while (it.size() > 0) it.remove(0) }
        waitFor("No special schedule yet", substring = true)
        trigger++
        waitFor("Cafe menu")
        compose.onNodeWithText("Cafe menu").performClick()
        waitFor("This display has no playlist.")
        compose.onNodeWithText("Create").assertIsNotEnabled()
    }
}
