package com.galverex.mobile.network

/** The playlist a display runs, in its status. */
data class TvStatusPlaylistDto(
    val id: String? = null,
    val name: String? = null,
)
