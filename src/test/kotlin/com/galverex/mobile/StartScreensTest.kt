/*
 * Renders single screens inside GalveRexTheme in a plain ComponentActivity against the StubRule
 * server, without starting MainActivity. LoginForm is shown with stub.store and an onLoggedIn
 * callback that records the username in loggedIn, so a test can tell a finished sign-in from a
 * refused or unfinished one. The password tests check the user's record on the server after each
 * step. The change-password test builds its own MobileViewModel on a session saved up front, and
 * the appearance test reads back both the stored dark mode flag and the theme's background.
 */
package com.galverex.mobile

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.ui.AppAppearance
import com.galverex.mobile.ui.AppearanceModeCard
import com.galverex.mobile.ui.GalveRexTheme
import com.galverex.stub.issueTokens
import com.galverex.stub.str
import com.galverex.stub.user
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The sign-in, password and appearance screens against the stand-in (the app's start is StartAppTest). */
@RunWith(RobolectricTestRunner::class)
class StartScreensTest {
    private val stub = StubRule()
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(compose)

    /**
     * Stays null until LoginForm calls onLoggedIn; tests either wait for a value or assert that it
     * is still null.
     */
    private var loggedIn: String? = null

    private fun showLogin() = compose.setContent {
        GalveRexTheme { LoginForm(sessionStore = stub.store, onLoggedIn = { _, _, username -> loggedIn = username }) }
    }

    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun signIn(username: String, password: String) {
        compose.onNodeWithText("Username").performTextInput(username)
        compose.onNodeWithText("Password").performTextInput(password)
        // The click action tells the button apart from other text reading "Sign in".
        compose.onNode(hasText("Sign in") and hasClickAction()).performClick()
    }

    @Test
    fun signingInWithTheRightPasswordSavesTheSession() {
        showLogin()
        signIn("demo", "demo-pass-1")
        compose.waitUntil(10_000) { loggedIn != null }
        val token = runBlocking { stub.store.accessToken.first() }
        // The stored token must map to demo in the server's token table.
        assertEquals("demo", stub.server.accessTokens[token])
    }

    @Test
    fun aWrongPasswordShowsTheServersError() {
        showLogin()
        signIn("demo", "not-it")
        waitForText("Invalid username or password")
        assertNull(loggedIn)
        // A refused sign-in leaves no token in the store.
        assertNull(runBlocking { stub.store.accessToken.first() })
    }

    @Test
    fun aTemporaryPasswordMustBeReplacedBeforeSigningIn() {
        showLogin()
        // The user fresh holds a temporary password, so signing in asks for a new one instead of
        // finishing.
        signIn("fresh", "temp-pass-1")
        waitForText("Set a new password")
        assertNull(loggedIn)
        compose.onNodeWithText("New password").performTextInput("my-own-pass")
        compose.onNodeWithText("Confirm new password").performTextInput("my-own-pass")
        compose.onNodeWithText("Save new password").performClick()
        waitForText("Password updated. Please sign in again with your new password.")
        assertEquals("my-own-pass", stub.server.user("fresh")!!.str("password"))
        // The form keeps the username and asks for the new password.
        signIn("", "my-own-pass")
        // The empty username in the call above types nothing, so this sign-in uses the username
        // the form kept.
        compose.waitUntil(10_000) { loggedIn == "fresh" }
    }

    @Test
    fun forgotPasswordAsksForALoginThenSendsIt() {
        showLogin()
        compose.onNodeWithText("Forgot password?").performClick()
        // Send with an empty field shows a prompt for a login instead of sending.
        compose.onNodeWithText("Send").performClick()
        waitForText("Enter your username or email")
        compose.onNodeWithText("Username or email").performTextInput("demo@galverex.test")
        compose.onNodeWithText("Send").performClick()
        waitForText("If this account exists, a temporary password has been sent to its email.")
        // After the request the server marks demo as having to change the password.
        assertEquals(true, stub.server.user("demo")!!.get("mustChangePassword").asBoolean)
    }

    @Test
    fun theChangePasswordFormChangesItOnTheServer() {
        // Issues tokens on the server and saves them in the store before the view model exists, so
        // its calls go out as demo.
        runBlocking { stub.server.issueTokens("demo").let { (a, r) -> stub.store.saveSession(a, r, "demo") } }
        val vm = MobileViewModel(ApiClient.create())
        compose.setContent {
            GalveRexTheme {
                Column {
                    PasswordForm { current, newPassword -> vm.changePassword(current, newPassword) }
                    // vm.message is shown beside the form so the success text can be awaited.
                    vm.message?.let { Text(it) }
                }
            }
        }
        compose.onNodeWithText("Current password").performTextInput("demo-pass-1")
        compose.onNodeWithText("New password").performTextInput("demo-pass-2")
        compose.onNodeWithText("Update password").performClick()
        waitForText("Password updated")
        assertEquals("demo-pass-2", stub.server.user("demo")!!.str("password"))
    }

    @Test
    fun theAppearanceSwitchSavesDarkModeAndTheThemeFollows() {
        compose.setContent {
            GalveRexTheme {
                val on by AppAppearance.switchedOn(stub.store).collectAsState(initial = false)
                Column {
                    AppearanceModeCard(store = stub.store, appearanceOn = on, scope = rememberCoroutineScope())
                    // A theme background with luminance below 0.5 counts as dark; the text lets
                    // the test see which scheme GalveRexTheme applied.
                    Text(if (MaterialTheme.colorScheme.background.luminance() < 0.5f) "dark scheme" else "light scheme")
                }
            }
        }
        compose.onNodeWithText("light scheme").assertExists()
        // The finally block saves dark mode as off even when an assert fails, so the store does
        // not keep dark mode on.
        try {
            compose.onNode(isToggleable()).performClick()
            waitForText("dark scheme")
            assertEquals(true, runBlocking { stub.store.darkMode.first() })
        } finally {
            runBlocking { stub.store.saveDarkMode(false) }
        }
    }
}
