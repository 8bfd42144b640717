/*
 * Drives NotificationsScreen on a Robolectric activity against the server that StubRule starts. It
 * checks two things: tapping an unread notification marks it read on the server and lowers the
 * unread count, and a refused mark leaves it unread and shows a toast. The rule chain makes
 * StubRule wrap the compose rule, so the server and the sign-in exist before content is set.
 * Counts are cross-checked through unreadCount, which asks the server through ApiClient rather
 * than reading the screen.
 */
package com.galverex.mobile

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.coroutines.test.StandardTestDispatcher
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.ui.GalveRexTheme
import com.galverex.mobile.ui.NotificationsScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnyThreadToast::class])
class NotificationScreenTest {
    private val stub = StubRule(signedInAs = "demo")
    /**
     * Effects run on a StandardTestDispatcher, so coroutines started by the screen are queued and
     * progress only while the rule waits or idles.
     */
    private val compose = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(compose)

    /**
     * Polls the semantics tree for up to 10 seconds until some node shows the text. The screen
     * loads asynchronously, so asserting right after setContent could see nothing.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** What the dashboard's badge reads. */
    private fun unreadCount() = runBlocking { ApiClient.create().listNotifications().data.unreadCount }

    @Test
    fun openingAnUnreadOneMarksItReadAndTheCountDrops() {
        // The baseline on the server is two unread, matching the two "New" tags checked below.
        assertEquals(2, unreadCount())
        compose.setContent { GalveRexTheme { NotificationsScreen(onBack = {}) } }
        waitFor("2 unread")
        compose.onAllNodesWithText("New").assertCountEquals(2)

        compose.onNodeWithText("Cafe menu went offline").performClick()
        waitFor("1 unread")
        compose.onAllNodesWithText("New").assertCountEquals(1)
        // The stored notification n-1 must now be marked read, proving that the tap reached the
        // server and not only local state.
        assertEquals(true, stub.server.find("notifications", "n-1").get("read").asBoolean)
        assertEquals(1, unreadCount())
    }

    @Test
    fun aRefusedMarkKeepsItUnreadAndSaysWhy() {
        compose.setContent { GalveRexTheme { NotificationsScreen(onBack = {}) } }
        waitFor("2 unread")
        // Marking n-2 now answers 503, so the tap below fails on the server.
        stub.server.downPaths += "mobile/notifications/n-2"
        compose.onNodeWithText("A plan ends soon").performClick()
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Request failed (503)", ShadowToast.getTextOfLatestToast())
        // The count stays at 2 both on screen and on the server, so the screen must not lower it
        // before the server agrees.
        compose.onNodeWithText("2 unread").assertExists()
        assertEquals(2, unreadCount())
    }
}
