package com.galverex.mobile.ui

// A captured sequential-playlist anchor: the playlist and media item it was on,
// its index, whether it was an ad, and when it started playing.
internal data class NowPlayingAnchor(
    val playlistId: String?,
    val mediaId: String,
    val index: Int,
    val ad: Boolean,
    val startedAtMs: Long,
)
