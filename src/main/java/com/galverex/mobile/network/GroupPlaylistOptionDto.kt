package com.galverex.mobile.network

/** Candidat group-send : une playlist appartenant à un écran du groupe. */
data class GroupPlaylistOptionDto(
    val deviceId: String,
    val deviceName: String,
    val playlistId: String,
    val playlistName: String,
    val itemCount: Int,
    val spaceName: String? = null,
)
