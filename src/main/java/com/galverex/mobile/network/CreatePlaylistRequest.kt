package com.galverex.mobile.network

/** Body of a new playlist. */
data class CreatePlaylistRequest(
    val name: String,
)
