package com.galverex.mobile.network

/** Health check response. */
data class HealthResponse(
    val status: String? = null,
)
