/*
 * Request body that carries an optional list of media IDs for a playlist.
 */
package com.galverex.mobile.network

data class SendPlaylistRequest(
    val mediaIds: List<String>? = null,
)
