/*
 * Holds playback settings for one media entry; each null field is unset.
 */
package com.galverex.mobile.network

data class PlaylistItemTimingDto(
    val mediaId: String,
    val durationSeconds: Int? = null,
    val muted: Boolean? = null,
    val fitToScreen: Boolean? = null,
    val transition: PlaylistTransitionDto? = null,
)
