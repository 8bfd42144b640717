/*
 * Drives SourceScheduleScreen for display d-1, named "Lobby screen", against the StubRule server
 * and checks the slots, input names and toasts it produces. open() renders the screen and waits
 * for its heading, so each test begins on a loaded form. Every action goes through the same path:
 * node() waits until enough matches exist, click() and type() act on that node and then let the UI
 * settle through frames(), and chip() and pickTime() build on click(). pickTime() reaches the
 * platform TimePickerDialog through Robolectric's ShadowDialog, since that dialog sits outside the
 * Compose tree.
 */
package com.galverex.mobile

import android.app.TimePickerDialog
import android.content.DialogInterface
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.galverex.mobile.ui.GalveRexTheme
import com.galverex.mobile.ui.SourceScheduleScreen
import com.google.gson.JsonObject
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
import org.robolectric.shadows.ShadowToast

/** A display's source schedule, as its "Source" button in the display list opens it. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
// Tall enough that every form fits without scrolling (a wider screen sets a dialog holding a
// text field measuring without end under Robolectric).
@Config(qualifiers = "w320dp-h2000dp")
class ScheduleSourceTest {
    private val stub = StubRule(signedInAs = "demo")
    // Answers resume on the test's main thread, as Retrofit's callbacks do on a device.
    private val compose = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(compose)

    @Before
    fun open() {
        compose.setContent { GalveRexTheme { SourceScheduleScreen("d-1", "Lobby screen") {} } }
        waitFor("This display's inputs")
    }

    /**
     * Lets recomposition and queued work settle, so the next lookup sees the state the last action
     * produced.
     */
    private fun frames() = compose.waitForIdle()

    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(10_000, condition)

    private fun waitFor(text: String) = waitUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** The [index]th node that [matcher] picks, once it is on screen. */
    private fun node(matcher: SemanticsMatcher, index: Int = 0): SemanticsNodeInteraction {
        // Waiting for more than index matches avoids an out-of-range lookup while the slots are
        // still being drawn; the index counts matches in tree order.
        waitUntil { compose.onAllNodes(matcher).fetchSemanticsNodes().size > index }
        return compose.onAllNodes(matcher)[index]
    }

    private fun click(matcher: SemanticsMatcher, index: Int = 0) {
        node(matcher, index).performClick()
        frames()
    }

    private fun type(matcher: SemanticsMatcher, index: Int, text: String) {
        node(matcher, index).performTextInput(text)
        frames()
    }

    /**
     * slot doubles as the match index, which works because each slot shows one chip with a given
     * text, so the nth match belongs to the nth slot.
     */
    private fun chip(text: String, slot: Int) = click(hasText(text) and isSelectable(), slot)

    private fun pickTime(button: String, index: Int, hour: Int, minute: Int) {
        click(hasText(button), index)
        // The cast fails if some other dialog was the last one opened.
        val dialog = ShadowDialog.getLatestDialog() as TimePickerDialog
        // updateTime sets the picker, and the positive button confirms it as a user's OK would.
        dialog.updateTime(hour, minute)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        frames()
    }

    @Test
    fun editTwoSlotsSaveRenameAnInputAndReset() {
        click(hasText("Add time slot"))
        // Two clicks give two slots; the first keeps its defaults, which the saved row shows as
        // hdmi1, days 1 to 5 and 10:00–12:00.
        click(hasText("Add time slot"))
        // The second slot: "Afternoon", HDMI 2, Tuesday to Saturday, 14:00–18:00.
        type(hasSetTextAction(), 1, "Afternoon")
        chip("HDMI 2", 1)
        // Days start as Mon to Fri; tapping Mon removes 1 and tapping Sat adds 6, giving
        // [2,3,4,5,6].
        chip("Mon", 1)
        chip("Sat", 1)
        // Time buttons carry their current value in the label, so slot 1's button reads "From
        // 10:00" before the change and "From 14:00" after it.
        pickTime("From 10:00", 1, 14, 0)
        pickTime("To 12:00", 1, 18, 0)
        click(hasText("Save"))

        waitFor("Reset")
        assertEquals("Source time save (active within a minute).", ShadowToast.getTextOfLatestToast())
        val slots = (stub.server.table("sourceSchedules").single() as JsonObject).getAsJsonArray("slots")
        // A slot without a name has no name key at all, while the named slot adds name after end.
        assertEquals("""{"inputId":"hdmi1","days":[1,2,3,4,5],"start":"10:00","end":"12:00"}""", slots[0].toString())
        assertEquals(
            """{"inputId":"hdmi2","days":[2,3,4,5,6],"start":"14:00","end":"18:00","name":"Afternoon"}""",
            slots[1].toString(),
        )
        // The form stays open after saving and shows the picked time.
        compose.onNodeWithText("From 14:00").assertExists()

        // Rename HDMI 2; the chips and the list take the new name.
        click(hasText("Rename"), 1)
        // Rename index 1 is the second input, HDMI 2; the dialog's own field and Save are told
        // apart from the form's by their dialog ancestor.
        type(hasSetTextAction() and hasAnyAncestor(isDialog()), 0, "Cable box")
        click(hasText("Save") and hasAnyAncestor(isDialog()))
        // Used only to wait: it returns once the second slot's chip shows the new name.
        node(hasText("Cable box") and isSelectable(), 1)
        // The new name is stored on the input's own row in sourceInputs, found by its id hdmi2.
        val input = stub.server.table("sourceInputs").map { it.asJsonObject }.first { it.get("id").asString == "hdmi2" }
        assertEquals("Cable box", input.get("name").asString)

        click(hasText("Reset"))
        // Reset asks for confirmation; once confirmed, the slots leave the form and the stored
        // schedule is deleted.
        click(hasText("Reset") and hasAnyAncestor(isDialog()))
        waitUntil { compose.onAllNodesWithText("Remove").fetchSemanticsNodes().isEmpty() }
        assertEquals(0, stub.server.table("sourceSchedules").size())
        compose.onNodeWithText("Reset").assertDoesNotExist()
    }

    @Test
    fun aSlotWithoutDaysCannotBeSaved() {
        click(hasText("Add time slot"))
        // A new slot starts with Mon to Fri picked, so tapping all five leaves it without days.
        for (day in listOf("Mon", "Tue", "Wed", "Thu", "Fri")) chip(day, 0)
        compose.onNodeWithText("Save").assertIsNotEnabled()
    }
}
