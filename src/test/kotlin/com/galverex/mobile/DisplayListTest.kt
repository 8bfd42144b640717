package com.galverex.mobile

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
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
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.percentOffset
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.network.UpdateDeviceRequest
import com.galverex.mobile.prefs.ListOrderStore
import com.galverex.mobile.ui.DisplayActivationScreen
import com.galverex.mobile.ui.GalveRexTheme
import com.galverex.stub.str
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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

/** The Displays mode of the dashboard: DeviceList fed and wired as DeviceDashboard does. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class DisplayListTest {
    private val stub = StubRule(signedInAs = "demo")
    // Coroutines resume on the test's main thread (as on the app's), where toasts can show.
    private val compose = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(compose)

    private var devices by mutableStateOf<List<DeviceDto>>(emptyList())
    private var shown by mutableStateOf(true)
    private var activationDeviceId by mutableStateOf<String?>(null)
    private var opened: DeviceDto? = null

    /** What the dashboard's 10 s refresh does: reload the list from the server. */
    private fun refresh() = runBlocking { devices = ApiClient.create().devices().data }

    private fun device(id: String) = stub.server.find("devices", id)

    private fun show() {
        refresh()
        compose.setContent {
            GalveRexTheme {
                val id = activationDeviceId
                if (id != null) {
                    DisplayActivationScreen(id) { activationDeviceId = null }
                } else if (shown) {
                    DeviceList(
                        devices,
                        // DeviceDashboard's licence gate.
                        onDeviceSelected = { d -> if (!d.activated) activationDeviceId = d.id else opened = d },
                        // As vm.updateDevice: save, then swap the entry the server gives back.
                        onRename = { d, n ->
                            val saved = runBlocking { ApiClient.create().updateDevice(d.id, UpdateDeviceRequest(n, null)).data }
                            devices = devices.map { if (it.id == d.id) saved else it }
                        },
                        onOrientation = { _, _ -> },
                        onSourceSchedule = {},
                    )
                }
            }
        }
        compose.waitForText("Lobby screen")
    }

    /** The card of the display named [name]. */
    private fun card(name: String): SemanticsNodeInteraction =
        compose.onNode(hasText(name) and hasClickAction())

    private fun inCard(name: String, node: androidx.compose.ui.test.SemanticsMatcher) =
        compose.onNode(node and hasAnyAncestor(hasText(name)))

    @Test
    fun theListShowsTheSeededDisplaysAndTheirStatus() {
        show()
        compose.onNodeWithText("Cafe menu").assertExists()
        compose.onNodeWithText("Window display").assertExists()
        assertEquals(1, compose.onAllNodesWithText("active").fetchSemanticsNodes().size)
        assertEquals(1, compose.onAllNodesWithText("pending").fetchSemanticsNodes().size)
        assertEquals(1, compose.onAllNodesWithText("offline").fetchSemanticsNodes().size)
        // Only displays that report a power control get the power button.
        inCard("Lobby screen", hasContentDescription("Display on")).assertExists()
        inCard("Cafe menu", hasContentDescription("Display off")).assertExists()
        assertTrue(compose.onAllNodes(hasAnyAncestor(hasText("Window display")) and hasContentDescription("Display", substring = true))
            .fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun renameSavesTheNewName() {
        show()
        inCard("Cafe menu", hasText("Rename")).performClick()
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
        assertFalse(device("d-1").get("screenOn").asBoolean)

        refresh()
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
            advanceEventTime(viewConfiguration.longPressTimeoutMillis + 200)
            repeat(40) { moveBy(Offset(0f, -20f)) }
            up()
        }
        compose.waitUntil(10_000) {
            runBlocking { ListOrderStore.loadOrder(compose.activity, "devices") }.firstOrNull() == "d-3"
        }
        shown = false
        compose.waitForIdle()
        shown = true
        compose.waitForText("Window display")
        compose.waitUntil(10_000) {
            card("Window display").fetchSemanticsNode().boundsInRoot.top <
                card("Lobby screen").fetchSemanticsNode().boundsInRoot.top
        }
    }

    @Test
    fun anInactiveDisplayOpensActivationAndAnActiveOneItsContent() {
        show()
        card("Window display").performTouchInput { click(percentOffset(0.5f, 0.15f)) }
        compose.waitForText("Activate Display")
        compose.waitForText("Plan: Not activated")
        assertNull(opened)

        activationDeviceId = null
        compose.waitForText("Lobby screen")
        card("Lobby screen").performTouchInput { click(percentOffset(0.5f, 0.15f)) }
        compose.waitForIdle()
        assertEquals("d-1", opened?.id)
        compose.onNodeWithText("Activate Display").assertDoesNotExist()
    }
}
