/*
 * Tests AddDisplayScreen under Robolectric against the StubRule's server, signed in as "demo".
 * open() composes the screen and records whatever id it passes to onActivated. scan() plays the
 * camera's part by answering the screen's QrScanActivity launch with a result that carries the
 * payload. The first test adds a scanned display with a new name and orientation, then reads the
 * stored device row. The second feeds two codes the screen must reject and checks that no device
 * row was added.
 */
package com.galverex.mobile

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.galverex.mobile.ui.AddDisplayScreen
import com.galverex.mobile.ui.GalveRexTheme
import com.galverex.stub.str
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The dashboard's "+" in Displays mode: scan a display's QR, preview it, add it to the account. */
@RunWith(RobolectricTestRunner::class)
class DisplayAddTest {
    private val stub = StubRule(signedInAs = "demo")
    private val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * RuleChain runs the outer rule first, so the stub is set up before the compose rule starts
     * the activity and is torn down after it.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(compose)

    /**
     * Stays null until the screen calls onActivated; tests poll it to know the add finished.
     */
    private var activated: String? = null

    private fun open() {
        compose.setContent { GalveRexTheme { AddDisplayScreen(onBack = {}, onActivated = { id -> activated = id }) } }
        compose.waitForIdle()
    }

    /** The camera is a device: hand in what QrScanActivity returns once it has read [payload]. */
    private fun scan(payload: String) {
        val shadow = shadowOf(compose.activity)
        // This takes the launch the screen made; if no scan has been launched yet it is null and
        // the next line throws.
        val request = shadow.nextStartedActivityForResult
        assertEquals(QrScanActivity::class.java.name, request.intent.component?.className)
        // The result reaches the activity's result callbacks, which update Compose state, so it is
        // delivered on the UI thread.
        compose.runOnUiThread {
            // The extra's key must be the one the screen reads from the scanner's result.
            shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("qr_payload", payload))
        }
    }

    @Test
    fun aDisplayIsAddedFromItsScannedQr() {
        open()
        scan("https://setup.galverex.test/pair?p=4821937560&c=K7Q2M9X4T8W3")
        // Waits for the preview, which appears once the screen has handled the payload and shows
        // the default name checked on the edit below.
        compose.waitForText("Display 7560")
        compose.onNodeWithText("GX-55 4K · Android 11 · App 3.2.0").assertExists()
        compose.onNodeWithText("Portrait").performClick()
        // The editable field is picked by its current text, the default name, before it is
        // replaced.
        compose.onNode(hasSetTextAction() and hasText("Display 7560")).performTextReplacement("Reception")
        compose.onNodeWithText("Add to My Account").performScrollTo().performClick()
        // Up to 10 seconds for the add call to finish and onActivated to fire.
        compose.waitUntil(10_000) { activated != null }

        val added = stub.server.find("devices", activated!!)
        assertEquals("Reception", added.str("name"))
        assertEquals("portrait", added.str("orientation"))
        // Added, not activated: the dashboard opens its activation next.
        assertFalse(added.get("activated").asBoolean)
    }

    @Test
    fun aQrThatIsNotADisplaysShowsItsMessage() {
        open()
        scan("https://example.test/menu?table=4")
        compose.waitForText("This is not a GalveRex display QR code. Scan the code on the display's setup screen.")
        // A code that is not a web address at all (a Wi-Fi code) gets the same message.
        compose.onNodeWithText("Scan Display QR").performClick()
        scan("WIFI:S:cafe;T:WPA;P:secret;;")
        compose.waitForText("This is not a GalveRex display QR code. Scan the code on the display's setup screen.")
        assertNull(activated)
        // The seeded three devices are still the only rows, so neither rejected code added
        // anything.
        assertEquals(3, stub.server.table("devices").size())
    }
}
