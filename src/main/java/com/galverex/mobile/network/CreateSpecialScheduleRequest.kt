/*
 * Holds the request data for creating a special schedule that links a playlist to a device.
 */
package com.galverex.mobile.network

/**
 * Only deviceId and playlistId must be given; every other field defaults to null.
 */
data class CreateSpecialScheduleRequest(
    val deviceId: String,
    val playlistId: String,
    val name: String? = null,
    val startTime: String? = null,
    val endTime: String? = null,
    val timeWindows: List<TimeWindowDto>? = null,
    val fullDay: Boolean? = null,
    val daysOfWeek: List<Int>? = null,
    val weeksOfMonth: List<Int>? = null,
    val monthsOfYear: List<Int>? = null,
    val startDate: String? = null,
    val endDate: String? = null
)
