/*
 * Carries a single playlist id for a dispatch request.
 */
package com.galverex.mobile.network

data class DispatchRequest(
    val playlistId: String,
)
