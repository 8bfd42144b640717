/*
 * Holds one special schedule that ties a playlist to a device, with an optional fallback playlist,
 * time windows or a full-day flag, day, week and month filters, and a date range, all as plain
 * strings and lists.
 */
package com.galverex.mobile.network

/**
 * Only id, name, deviceId and playlistId lack defaults; deviceId may be null but must still be
 * passed.
 */
data class SpecialScheduleDto(
    val id: String,
    val name: String,
    val deviceId: String?,
    val deviceName: String? = null,
    val spaceName: String? = null,
    val playlistId: String,
    val playlistName: String? = null,
    val fallbackPlaylistId: String? = null,
    val fallbackPlaylistName: String? = null,
    val startTime: String? = null,
    val endTime: String? = null,
    val timeWindows: List<TimeWindowDto> = emptyList(),
    val fullDay: Boolean = false,
    val daysOfWeek: List<Int> = emptyList(),
    val weeksOfMonth: List<Int> = emptyList(),
    val monthsOfYear: List<Int> = emptyList(),
    val startDate: String? = null,
    val endDate: String? = null,
    val isActive: Boolean = true,
    val isCurrent: Boolean = false,
    val updatedAt: String? = null
)
