/*
 * Describes a transition effect, defaulting to type "none" lasting zero seconds.
 */
package com.galverex.mobile.network

data class PlaylistTransitionDto(
    val type: String = "none",
    val durationSeconds: Float = 0f,
)
