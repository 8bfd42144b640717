package com.galverex.mobile.network

/** Exchanges the stored refresh token for a new access token. */
data class RefreshTokenRequest(
    val refreshToken: String,
)
