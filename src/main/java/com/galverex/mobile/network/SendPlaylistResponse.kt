/*
 * Result of sending a playlist to one device, with a nullable message.
 */
package com.galverex.mobile.network

data class SendPlaylistResponse(
    val deviceId: String,
    val playlistId: String,
    val mediaCount: Int,
    val message: String?,
)
