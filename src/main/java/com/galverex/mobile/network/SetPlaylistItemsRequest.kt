/*
 * Request body that sets a playlist's media IDs, with an optional transition and optional per-item
 * timing.
 */
package com.galverex.mobile.network

data class SetPlaylistItemsRequest(
    val mediaIds: List<String>,
    val transition: PlaylistTransitionDto? = null,
    val items: List<PlaylistItemTimingDto>? = null,
)
