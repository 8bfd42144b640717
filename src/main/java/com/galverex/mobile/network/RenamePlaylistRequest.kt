package com.galverex.mobile.network

/** New name of a playlist. */
data class RenamePlaylistRequest(
    val name: String,
)
