package com.galverex.mobile.network

/** The refresh answer; a missing refresh token keeps the stored one. */
data class TokenRefreshResponse(
    val accessToken: String? = null,
    val refreshToken: String? = null,
)
