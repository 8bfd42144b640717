package com.galverex.mobile.network

/** Media the displays keep for offline play. */
data class OfflineMediaDto(
    val items: List<MediaDto> = emptyList(),
)
