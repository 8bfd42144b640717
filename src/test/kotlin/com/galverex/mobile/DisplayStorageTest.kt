/*
 * Hosts StorageSpaceCard alone under the "demo" account and runs one storage-expansion request
 * from start to finish against the StubRule's server. The test reads the usage lines, picks a size
 * and a term, and reaches the payment step, where one request row is stored with status
 * pending_payment. It then checks that the UPI button launches a view intent for that row's
 * upiLink. Last, it reports a cash payment and checks that the request stays pending. Server state
 * is read from the single storageRequests row, and the UI state from the texts shown.
 */
package com.galverex.mobile

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.galverex.mobile.ui.GalveRexTheme
import com.galverex.mobile.ui.StorageSpaceCard
import com.galverex.stub.str
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Storage card of Controls: usage, an expand request, and its payment that stays unpaid. */
@RunWith(RobolectricTestRunner::class)
class DisplayStorageTest {
    private val stub = StubRule(signedInAs = "demo")
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(compose)

    @Test
    fun usageShowsAndAnExpandRequestWaitsForPayment() {
        // The card is placed in a vertically scrolling Column, so its content is laid out inside a
        // scroll container.
        compose.setContent { GalveRexTheme { Column(Modifier.verticalScroll(rememberScrollState())) { StorageSpaceCard() } } }
        // The expected totals agree with the lines below: 2 × 10 GB free plus 50 GB extra makes 70
        // GB.
        compose.waitForText("12.0 GB of 70.0 GB used")
        compose.onNodeWithText("Free: 2 Direct × 10 GB").assertExists()
        compose.onNodeWithText("Extra 50 GB until 31 Mar 2027").assertExists()

        compose.onNodeWithText("Expand storage").performClick()
        compose.onNodeWithText("100 GB").performClick()
        compose.onNodeWithText("3 months").performClick()
        // Choosing 100 GB for 3 months gives ₹900 × 3, which is the ₹2,700 expected on the next
        // screens.
        compose.onNodeWithText("₹900 per month × 3 - GST included").assertExists()
        compose.onNodeWithText("Continue to payment").performClick()
        compose.waitForText("GPay ₹2,700")
        compose.onNodeWithText("Pay in cash or bank transfer").performClick()
        compose.waitForText("Requested 100 GB × 3 months - ₹2,700, waiting for payment")
        // single() also asserts that exactly one request was created; later checks read this same
        // object, so they see only changes the server makes to it in place.
        val request = stub.server.table("storageRequests").single().asJsonObject
        assertEquals("pending_payment", request.str("status"))

        // UPI opens the link the stand-in gave in a payment app.
        compose.onNodeWithText("Pay ₹2,700 via UPI").performClick()
        // The UPI tap starts an ordinary activity, which Robolectric records rather than launches.
        val started = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(request.str("upiLink"), started.dataString)

        // A reported cash payment waits for GalveRex: the request stays unpaid.
        compose.onNodeWithText("Paid in cash or bank transfer").performClick()
        // get() returns null while the property is absent, so the safe call keeps the poll false
        // instead of throwing.
        compose.waitUntil(10_000) { request.get("paymentReported")?.asBoolean == true }
        // Lets the screen settle after the report before its text and the row's status are
        // checked.
        compose.waitForIdle()
        assertEquals("pending_payment", request.str("status"))
        assertTrue(compose.onAllNodesWithText("waiting for payment", substring = true).fetchSemanticsNodes().isNotEmpty())
    }
}
