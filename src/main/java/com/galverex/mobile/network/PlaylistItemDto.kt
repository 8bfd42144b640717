/*
 * Holds one playlist entry as plain data: its position, display options, an optional transition
 * and nullable details of the linked media.
 */
package com.galverex.mobile.network

/**
 * Nullable fields without defaults, such as durationSeconds and mediaName, must still be passed
 * explicitly, even as null.
 */
data class PlaylistItemDto(
    val id: String,
    val mediaId: String,
    val sortOrder: Int,
    val durationSeconds: Int?,
    val muted: Boolean? = null,
    val fitToScreen: Boolean? = null,
    val transition: PlaylistTransitionDto? = null,
    val mediaName: String?,
    val mediaType: String?,
    val mediaStatus: String?,
    val thumbnailUrl: String? = null,
    val mimeType: String? = null,
    val animated: Boolean? = null,
    val mediaDurationMs: Long? = null,
    val playbackUrl: String? = null,
)
