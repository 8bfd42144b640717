package com.galverex.mobile

import android.app.TimePickerDialog
import android.content.DialogInterface
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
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
// Tall enough that every form fits without scrolling.
@Config(qualifiers = "w400dp-h3000dp")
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

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun chip(text: String, slot: Int) = compose.onAllNodes(hasText(text) and isSelectable())[slot]

    private fun pickTime(button: SemanticsNodeInteraction, hour: Int, minute: Int) {
        button.performClick()
        val dialog = ShadowDialog.getLatestDialog() as TimePickerDialog
        dialog.updateTime(hour, minute)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        compose.waitForIdle()
    }

    @Test
    fun editTwoSlotsSaveRenameAnInputAndReset() {
        compose.onNodeWithText("Add time slot").performClick()
        compose.onNodeWithText("Add time slot").performClick()
        // The second slot: "Afternoon", HDMI 2, Tuesday to Saturday, 14:00–18:00.
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("Afternoon")
        chip("HDMI 2", 1).performClick()
        chip("Mon", 1).performClick()
        chip("Sat", 1).performClick()
        pickTime(compose.onAllNodesWithText("From 10:00")[1], 14, 0)
        pickTime(compose.onAllNodesWithText("To 12:00")[1], 18, 0)
        compose.onNodeWithText("Save").performClick()

        compose.waitUntil(10_000) { stub.server.table("sourceSchedules").size() == 1 }
        waitFor("Reset")
        assertEquals("Source time save (active within a minute).", ShadowToast.getTextOfLatestToast())
        val slots = (stub.server.table("sourceSchedules")[0] as JsonObject).getAsJsonArray("slots")
        assertEquals("""{"inputId":"hdmi1","days":[1,2,3,4,5],"start":"10:00","end":"12:00"}""", slots[0].toString())
        assertEquals(
            """{"inputId":"hdmi2","days":[2,3,4,5,6],"start":"14:00","end":"18:00","name":"Afternoon"}""",
            slots[1].toString(),
        )
        compose.onNodeWithText("From 14:00").assertExists()

        // Rename HDMI 2; the chips and the list take the new name.
        compose.onAllNodesWithText("Rename")[1].performClick()
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Cable box")
        compose.onNode(hasText("Save") and hasAnyAncestor(isDialog())).performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Cable box") and isSelectable()).fetchSemanticsNodes().size == 2 }
        val input = stub.server.table("sourceInputs").map { it.asJsonObject }.first { it.get("id").asString == "hdmi2" }
        assertEquals("Cable box", input.get("name").asString)

        compose.onNodeWithText("Reset").performClick()
        compose.onNode(hasText("Reset") and hasAnyAncestor(isDialog())).performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Remove").fetchSemanticsNodes().isEmpty() }
        assertEquals(0, stub.server.table("sourceSchedules").size())
        compose.onNodeWithText("Reset").assertDoesNotExist()
    }

    @Test
    fun aSlotWithoutDaysCannotBeSaved() {
        compose.onNodeWithText("Add time slot").performClick()
        for (day in listOf("Mon", "Tue", "Wed", "Thu", "Fri")) chip(day, 0).performClick()
        compose.onNodeWithText("Save").assertIsNotEnabled()
    }
}
