/*
 * Checks, under Robolectric with a Compose rule, that the activation screen for display d-3 works
 * with the stub server as the tests expect. Each test first calls open(), then acts through the UI
 * and checks both what the screen shows and what the stub stored on the device. One test opens a
 * direct-payment request and cancels it; the other follows Pay Online to a browser intent.
 */
package com.galverex.mobile

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.galverex.mobile.ui.DisplayActivationScreen
import com.galverex.mobile.ui.GalveRexTheme
import com.galverex.stub.str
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
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** DisplayActivationScreen as the dashboard opens it for a display that is not activated (d-3). */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class DisplayActivationTest {
    private val stub = StubRule(signedInAs = "demo")
    // Coroutines resume on the test's main thread (as on the app's), where toasts can show.
    private val compose = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())

    /**
     * As the outer rule, the stub's before() runs ahead of the compose rule, and its after() runs
     * only once the compose rule has finished.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(compose)

    /**
     * The device is looked up again at each call, so a check sees what the routes have stored by
     * then.
     */
    private fun device() = stub.server.find("devices", "d-3")

    private fun open() {
        compose.setContent { GalveRexTheme { DisplayActivationScreen("d-3") {} } }
        // Waits for text containing "Plan: " so that no click runs before the screen shows its
        // loaded content.
        compose.waitForText("Plan: ", substring = true)
    }

    @Test
    fun aDirectPaymentRequestIsSentThenCancelled() {
        open()
        compose.onNodeWithText("Direct").performClick()
        compose.onNodeWithText("Direct, monthly").performClick()
        compose.onNodeWithText("Direct, monthly: ₹1,499 (GST included)").assertExists()
        compose.onNodeWithText("Pay GalveRex Directly").performClick()
        compose.waitForToast("Requested: Direct, monthly. GalveRex will contact you for the payment.")
        compose.waitForText("A cash or UPI payment request is open.")
        compose.onNodeWithText("Update the Request").assertExists()
        // The device's open request carries the label of the plan and period picked above.
        assertEquals("Direct, monthly", device().getAsJsonObject("activationRequest").str("label"))

        compose.onNodeWithText("Cancel Request").performClick()
        // The pay button appears again once the cancel answer has reached the screen; the test
        // waits up to 10 s for it.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Pay GalveRex Directly").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("A cash or UPI payment request is open.").assertDoesNotExist()
        assertNull(device().get("activationRequest"))
        assertFalse(device().get("activated").asBoolean)
    }

    @Test
    fun payOnlineOpensTheLinkTheStandInGave() {
        open()
        // The first plan, Single, is picked at the start; it goes without a period.
        compose.onNodeWithText("Pay Online").performClick()
        val shadow = shadowOf(compose.activity)
        // The view intent starts only after the screen's link request returns, so the test polls
        // for it.
        compose.waitUntil(10_000) { shadow.peekNextStartedActivity() != null }
        val started = shadow.nextStartedActivity
        val link = stub.server.table("signInLinks").last().asJsonObject.str("url")
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(link, started.dataString)
        // The single plan sends no period, so the route leaves that pair out and the query reads
        // display=d-3&plan=single&token=...
        assertTrue(link!!.contains("display=d-3&plan=single&token="))
        assertFalse(device().get("activated").asBoolean)
    }
}
