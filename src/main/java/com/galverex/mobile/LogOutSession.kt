/*
 * Signs the user out by clearing persisted session data, then the API client token, then the token
 * state.
 */
package com.galverex.mobile

import androidx.compose.runtime.MutableState
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.prefs.SessionStore

suspend fun logOutSession(sessionStore: SessionStore, tokenState: MutableState<String?>) {
    sessionStore.clearSession()
    ApiClient.setToken(null)
    setTokenValue(tokenState, null)
}
