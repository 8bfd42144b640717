/*
 * Holds one display screen payload as a single immutable data holder.
 */
package com.galverex.mobile.network

/**
 * Every field is nullable and defaults to null, so any of them may be left out.
 */
data class DisplayScreenDto(
    val planEnded: Boolean? = null,
    val messages: List<ScreenMessageDto>? = null,
    val widgets: List<ScreenWidgetDto>? = null,
    val ads: List<ScreenAdDto>? = null,
    val serverTime: String? = null,
    val power: ScreenPowerDto? = null,
    val source: ScreenSourceDto? = null,
    val nowPlaying: ScreenNowPlayingDto? = null,
)
