package com.galverex.mobile.network

/** Sign-in body. */
data class LoginRequest(
    val username: String,
    val password: String,
)
