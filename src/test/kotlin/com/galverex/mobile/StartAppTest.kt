/*
 * Runs MainActivity from its launch against the StubRule server with no user signed in. It checks
 * sign-in, password changes with token renewal and with a rejected session, log-out, a start that
 * reaches no server, the refresh when the network returns, and the offline cache. signIn() waits
 * for the Sign in button, types the demo user's credentials and waits for the dashboard, and most
 * tests begin with it. Token checks compare the server's accessTokens map with what stub.store
 * holds, read through runBlocking on the store's flows.
 */
package com.galverex.mobile

import android.net.ConnectivityManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.ApiUrlResolver
import com.galverex.mobile.network.OfflineCache
import com.galverex.stub.expireAccessTokens
import com.galverex.stub.str
import com.galverex.stub.user
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/**
 * The start and the session, from MainActivity against the stand-in. Effects run on a standard
 * test dispatcher, so that what resumes on a network thread comes back to the main thread.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class StartAppTest {
    private val stub = StubRule()
    private val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher(TestCoroutineScheduler()))

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(compose)

    /**
     * Requiring a click action keeps any plain text reading "Sign in" from matching.
     */
    private val signInButton = hasText("Sign in") and hasClickAction()

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun signIn() {
        // Allows 20 seconds, twice the other waits, for the app to finish starting and show the
        // form.
        compose.waitUntil(20_000) { compose.onAllNodes(signInButton).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Username").performTextInput("demo")
        compose.onNodeWithText("Password").performTextInput("demo-pass-1")
        compose.onNode(signInButton).performClick()
        waitFor("My Groups")
    }

    /**
     * beforeSaving runs after both fields are typed and before the save click, so a test can
     * change the server's state at that moment.
     */
    private fun changePassword(current: String, next: String, beforeSaving: () -> Unit = {}) {
        compose.onNodeWithContentDescription("Change password").performClick()
        compose.onNodeWithText("Current password").performTextInput(current)
        compose.onNodeWithText("New password").performTextInput(next)
        beforeSaving()
        compose.onNodeWithText("Update password").performClick()
    }

    @Test
    fun theAppStartsOnSignInAndSigningInOpensTheDashboard() {
        signIn()
        compose.onNodeWithContentDescription("Log out").assertExists()
        // The stored access token must map to demo in the server's token table, so the app saved
        // the token the server issued.
        assertEquals("demo", stub.server.accessTokens[runBlocking { stub.store.accessToken.first() }])
    }

    @Test
    fun theLockIconChangesThePasswordAndAnExpiredTokenIsRenewedOnTheWay() {
        signIn()
        val before = ApiClient.currentToken()
        // Expiring the tokens makes the password call meet an expired token; a different stored
        // token afterwards shows that it was renewed.
        stub.server.expireAccessTokens()
        changePassword("demo-pass-1", "demo-pass-2")
        waitFor("Password updated")
        assertEquals("demo-pass-2", stub.server.user("demo")!!.str("password"))
        assertNotEquals(before, runBlocking { stub.store.accessToken.first() })
    }

    @Test
    fun aRejectedSessionSignsOut() {
        signIn()
        changePassword("demo-pass-1", "demo-pass-2") {
            // At once, so that no call of the app in between gets a new session.
            synchronized(stub.server) {
                stub.server.expireAccessTokens()
                stub.server.refreshTokens.clear()
            }
        }
        // With no valid access token and no refresh token, the app must fall back to Sign in,
        // clear the stored token and leave the password unchanged.
        compose.waitUntil(10_000) { compose.onAllNodes(signInButton).fetchSemanticsNodes().isNotEmpty() }
        assertNull(runBlocking { stub.store.accessToken.first() })
        assertEquals("demo-pass-1", stub.server.user("demo")!!.str("password"))
    }

    @Test
    fun logOutReturnsToSignInAndTheNextSessionStartsAfresh() {
        signIn()
        changePassword("demo-pass-1", "demo-pass-2")
        waitFor("Password updated")
        // Puts the old password back on the server, so the later signIn(), which types
        // demo-pass-1, succeeds.
        stub.server.user("demo")!!.addProperty("password", "demo-pass-1")
        compose.onNodeWithContentDescription("Log out").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(signInButton).fetchSemanticsNodes().isNotEmpty() }
        assertNull(runBlocking { stub.store.accessToken.first() })
        signIn()
        // The message from the first session must not carry over into the next.
        compose.onNodeWithText("Password updated").assertDoesNotExist()
    }

    @Test
    fun aStartThatReachesNoServerKeepsTheSavedAddress() {
        compose.waitUntil(20_000) { compose.onAllNodes(signInButton).fetchSemanticsNodes().isNotEmpty() }
        val saved = runBlocking { stub.store.loadApiBaseUrl() }
        // Makes the health path fail, so the recreated activity's start finds no server at the
        // saved address.
        stub.server.downPaths += "health"
        // No scan of this machine's network for a server.
        ApiUrlResolver.lastLanScanAtMs = System.currentTimeMillis()
        // Recreating runs the start again, and the saved base URL must come through it unchanged.
        compose.activityRule.scenario.recreate()
        compose.waitUntil(30_000) { compose.onAllNodes(signInButton).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(saved, runBlocking { stub.store.loadApiBaseUrl() })
    }

    @Test
    fun theNetworkComingBackRefreshesTheDisplays() {
        signIn()
        // The compose main clock is test time, so the difference checked below counts test time,
        // not wall time.
        val dashboardAt = compose.mainClock.currentTime
        compose.onNodeWithText("My Groups").performClick()
        compose.onNodeWithText("My Displays").performClick()
        waitFor("Lobby screen")
        // Renames d-1 on the server only, so the new name can reach the screen only through a
        // reload.
        stub.server.find("devices", "d-1").addProperty("name", "Front desk")
        val manager = compose.activity.getSystemService(ConnectivityManager::class.java)
        // Fires every registered network callback with a new network on the UI thread, as the
        // platform would when connectivity returns.
        compose.runOnUiThread { shadowOf(manager).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) } }
        waitFor("Front desk")
        // Sooner than the 10-second refresh of the list could have shown it.
        assertTrue(compose.mainClock.currentTime - dashboardAt < 10_000)
    }

    @Test
    fun theWarmUpFillsTheOfflineCacheWhichAnswersWhenTheServerDoesNot() {
        signIn()
        // Only the warm-up reads the subscription before its screen opens.
        compose.waitUntil(15_000) { OfflineCache.savedCopy("/mobile/subscription", ApiClient.currentToken()) != null }
        // With the subscription path failing, the Upgrade plan screen can load only from the
        // cached copy; Lobby screen appearing shows that it did.
        stub.server.downPaths += "mobile/subscription"
        compose.onNodeWithContentDescription("Upgrade plan").performClick()
        waitFor("Lobby screen")
    }
}
