package com.galverex.mobile

import androidx.compose.runtime.MutableState
import com.galverex.mobile.prefs.SessionStore

suspend fun saveSessionAndToken(sessionStore: SessionStore, newToken: String, refreshToken: String?, username: String, tokenState: MutableState<String?>) {
    // The token is persisted before tokenState changes, so observers see a stored session.
    sessionStore.saveSession(newToken, refreshToken, username)
    setTokenValue(tokenState, newToken)
}

/** Sets the token state that decides between the sign-in screen and the dashboard. */
internal fun setTokenValue(tokenState: MutableState<String?>, value: String?) {
    tokenState.value = value
}
