package com.galverex.mobile

import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.RefreshTokenRequest
import com.galverex.mobile.prefs.SessionStore
import kotlinx.coroutines.flow.first

/**
 * Rafraîchit l'access token à partir du refresh token.
 * Retourne le nouveau token en cas de succès, null sinon.
 */
suspend fun refreshAccessToken(sessionStore: SessionStore): String? {
    val storedRefreshToken = sessionStore.loadRefreshToken()
    // Without a refresh token there is nothing to exchange, so no request is made.
    if (storedRefreshToken.isNullOrBlank()) return null
    val api = ApiClient.create()
    val response = api.refresh(RefreshTokenRequest(storedRefreshToken))
    val newToken = response.data?.accessToken
    // When the response carries no new refresh token, the stored one is kept so the session stays
    // refreshable.
    val newRefreshToken = response.data?.refreshToken ?: storedRefreshToken
    return if (newToken.isNullOrBlank()) null
    else {
        // The stored username is reused; if none is stored, the session is saved with an empty
        // one.
        val username = sessionStore.username.first().orEmpty()
        sessionStore.saveSession(newToken, newRefreshToken, username)
        newToken
    }
}
