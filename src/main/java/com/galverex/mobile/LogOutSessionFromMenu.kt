/*
 * Runs the same three steps as logOutSession: clear the stored session, unset the API client
 * token, then null the token state.
 */
package com.galverex.mobile

import androidx.compose.runtime.MutableState
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.prefs.SessionStore

suspend fun logOutSessionFromMenu(sessionStore: SessionStore, tokenState: MutableState<String?>) {
    sessionStore.clearSession()
    ApiClient.setToken(null)
    setTokenValue(tokenState, null)
}
