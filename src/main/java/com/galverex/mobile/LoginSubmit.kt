/*
 * Runs one login attempt: it finds a reachable API base URL, sends the credentials and writes the
 * outcome into caller-owned screen state. Loading, error, notice and the two password-reset fields
 * are all MutableState holders shared with the screen. When the account must change its password,
 * the attempt stops before any session is saved. run suspends, so it needs a coroutine, and its
 * finally block clears loading on every exit, including early returns and exceptions.
 */
package com.galverex.mobile

import androidx.compose.runtime.MutableState
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.ApiUrlResolver
import com.galverex.mobile.network.LoginRequest
import com.galverex.mobile.network.parseApiError
import com.galverex.mobile.prefs.SessionStore

@Suppress("TooGenericExceptionCaught")
internal class LoginSubmit(
    private val sessionStore: SessionStore,
    private val username: String,
    private val onLoggedIn: (token: String, refreshToken: String?, username: String) -> Unit,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val notice: MutableState<String?>,
    private val password: MutableState<String>,
    private val resetCurrent: MutableState<String>,
    private val resetToken: MutableState<String>
) {
    suspend fun run() {
        try {
            setLoginScreenLoading(loading, true)
            setLoginScreenError(error, null)
            setLoginScreenNotice(notice, null)
            val baseUrl = sessionStore.loadApiBaseUrl()
            // The stored URL is only a preference. A null result ends the attempt before any
            // request is sent.
            val resolved = ApiUrlResolver.resolveReachable(preferred = baseUrl)
            if (resolved == null) {
                setLoginScreenError(error, "Could not connect. Please try again.")
                return
            }
            sessionStore.saveApiBaseUrl(resolved)
            val api = ApiClient.create()
            val response = api.login(LoginRequest(username = username, password = loginScreenPassword(password)))
            val data = response.data
            val accessToken = data?.accessToken
            // A blank token counts as failure just like a missing one.
            if (data == null || accessToken.isNullOrBlank()) {
                setLoginScreenError(error, "Login failed — no access token returned")
                return
            }
            // A required change stores the typed password and the access token in the reset fields
            // and does not call onLoggedIn.
            if (data.user?.mustChangePassword == true) {
                setLoginScreenNotice(notice, null)
                setLoginScreenResetCurrent(resetCurrent, loginScreenPassword(password))
                setLoginScreenResetToken(resetToken, accessToken)
                return
            }
            sessionStore.saveSession(accessToken, data.refreshToken, username)
            ApiClient.setToken(accessToken)
            onLoggedIn(accessToken, data.refreshToken, username)
        } catch (e: Exception) {
            setLoginScreenError(error, parseApiError(e))
        } finally {
            setLoginScreenLoading(loading, false)
        }
    }
}
