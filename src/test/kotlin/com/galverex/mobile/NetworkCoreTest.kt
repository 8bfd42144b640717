/*
 * Checks the network layer against the server run by StubRule, signed in as demo. It covers base
 * URL normalization, renewal of a rejected access token followed by a successful retry, sign-out
 * when the renewal itself is refused, and showing the server's own error text. The renewal tests
 * set ApiClient.tokenRefresher first and only then expire the server's tokens, so the next call is
 * rejected and has to go through the refresher.
 */
package com.galverex.mobile

import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.AuthSession
import com.galverex.mobile.network.LoginRequest
import com.galverex.mobile.network.parseApiError
import com.galverex.stub.expireAccessTokens
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkCoreTest {
    @get:Rule
    val stub = StubRule(signedInAs = "demo")

    @Test
    fun normalizingABaseUrlTwiceGivesTheSameUrl() {
        // The first pair of asserts shows idempotence: a canonical URL comes back unchanged, and
        // feeding the result in again changes nothing.
        val once = ApiClient.normalizeBaseUrl("http://127.0.0.1:4000/api/v1/")
        assertEquals("http://127.0.0.1:4000/api/v1/", once)
        assertEquals(once, ApiClient.normalizeBaseUrl(once))
        // A bare host:port gains the http scheme and the /api/v1/ path, and the next line shows
        // that a missing trailing slash is added.
        assertEquals("http://127.0.0.1:4000/api/v1/", ApiClient.normalizeBaseUrl("127.0.0.1:4000"))
        assertEquals("http://127.0.0.1:4000/api/v1/", ApiClient.normalizeBaseUrl("http://127.0.0.1:4000/api/v1"))
    }

    @Test
    fun aRejectedTokenIsRenewedOnceAndTheCallRetried() = runBlocking {
        // The token is read before the refresher is set, so the later assertNotEquals proves that
        // a new token was issued.
        val before = ApiClient.currentToken()
        ApiClient.tokenRefresher = { refreshAccessToken(stub.store) }
        stub.server.expireAccessTokens()
        val devices = ApiClient.create().devices().data
        assertEquals(3, devices.size)
        assertNotEquals(before, ApiClient.currentToken())
        // The renewed token must also be persisted in the store the refresher was given, not only
        // held by ApiClient.
        assertEquals(ApiClient.currentToken(), stub.store.accessToken.first())
    }

    @Test
    fun aRejectedRefreshSignsOut() = runBlocking {
        var signedOut = false
        AuthSession.onUnauthorized = { signedOut = true }
        ApiClient.tokenRefresher = { refreshAccessToken(stub.store) }
        stub.server.expireAccessTokens()
        // Clearing the server's refresh tokens makes the renewal fail too, which must end in
        // AuthSession.onUnauthorized being called.
        stub.server.refreshTokens.clear()
        // The try yields "no error" if the call succeeds, so the assert then fails with a readable
        // message.
        val message = try {
            ApiClient.create().devices(); "no error"
        } catch (e: Exception) {
            AuthSession.handleError(e)
        }
        assertEquals("Session expired. Please sign in again.", message)
        assertTrue(signedOut)
    }

    @Test
    fun theServersOwnMessageIsShown() = runBlocking {
        val message = try {
            ApiClient.create().login(LoginRequest("demo", "wrong")); "no error"
        } catch (e: Exception) {
            parseApiError(e)
        }
        assertEquals("Invalid username or password", message)
    }
}
