/*
 * Checks SubscriptionScreen's list of plans and the hand-off from its renew button to
 * DisplayActivationScreen, against the StubRule's server. open() composes a small host that swaps
 * between the two screens through activationDeviceId, in the way the dashboard does. Because that
 * field is Compose state, setting it from the renew callback recomposes the host into activation
 * for that id. A second test sets the subscription's locked flag in the server data before opening
 * and checks the banner.
 */
package com.galverex.mobile

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.galverex.mobile.ui.DisplayActivationScreen
import com.galverex.mobile.ui.GalveRexTheme
import com.galverex.mobile.ui.SubscriptionScreen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The dashboard's "Upgrade plan" screen; renew hands the id on and the dashboard opens activation. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class DisplaySubscriptionTest {
    private val stub = StubRule(signedInAs = "demo")
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(compose)

    /**
     * Compose state, so setting it from the renew callback makes open()'s content switch to
     * activation.
     */
    private var activationDeviceId by mutableStateOf<String?>(null)

    private fun open() {
        compose.setContent {
            GalveRexTheme {
                val id = activationDeviceId
                // As DeviceDashboard: the callback closes the subscription and opens activation.
                if (id != null) DisplayActivationScreen(id) {} else SubscriptionScreen(onBack = {}) { activationDeviceId = it }
            }
        }
        // Waits for Window display's row, which shows the list has loaded.
        compose.waitForText("Window display")
    }

    @Test
    fun theDisplaysAreListedAndRenewOpensActivation() {
        open()
        compose.onNodeWithText("Valid until 30 Jun 2030").assertExists()
        // Two displays are on the Direct plan and the third has none, which accounts for all three
        // rows.
        assertEquals(2, compose.onAllNodesWithText("Plan: Direct").fetchSemanticsNodes().size)
        compose.onNodeWithText("Plan: No plan").assertExists()
        compose.onNodeWithText("Your account is locked", substring = true).assertDoesNotExist()
        // A plan running for years needs no renewal; one ending this month (Cafe menu, listed
        // first) and none at all (Window display) do.
        assertEquals(2, compose.onAllNodesWithText("Renew").fetchSemanticsNodes().size)

        // Index 0 is Cafe menu's button, as it is listed first, so the id handed on must be d-2.
        compose.onAllNodesWithText("Renew")[0].performClick()
        compose.waitForText("Activate Display")
        compose.waitForText("Cafe menu")
        assertEquals("d-2", activationDeviceId)
    }

    @Test
    fun aLockedAccountSaysSo() {
        // Changes the server's subscription data before the screen first loads it.
        stub.server.db.getAsJsonObject("subscription").addProperty("locked", true)
        open()
        compose.onNodeWithText("Your account is locked. Renew the plans below to use your displays again.").assertExists()
    }
}
