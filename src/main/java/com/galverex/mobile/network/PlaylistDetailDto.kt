/*
 * Describes one playlist with a version, loop flag, optional transition and items, which default
 * to empty.
 */
package com.galverex.mobile.network

data class PlaylistDetailDto(
    val id: String,
    val name: String,
    val status: String,
    val version: Int,
    val loop: Boolean,
    val transition: PlaylistTransitionDto? = null,
    val items: List<PlaylistItemDto> = emptyList(),
)
