/*
 * Wraps a response that carries a success flag and its payload.
 */
package com.galverex.mobile.network

data class ApiEnvelope<T>(
    val success: Boolean,
    val data: T,
)
