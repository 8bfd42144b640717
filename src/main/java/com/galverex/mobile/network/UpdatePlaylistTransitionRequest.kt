package com.galverex.mobile.network

/** The transition a playlist plays between its items. */
data class UpdatePlaylistTransitionRequest(
    val type: String,
    val durationSeconds: Float,
)
