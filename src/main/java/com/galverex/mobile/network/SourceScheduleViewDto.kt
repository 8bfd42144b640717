/*
 * Carries a device's inputs, its current input, a schedule record and current-time data.
 */
package com.galverex.mobile.network

/**
 * maxSlots falls back to 20 when not given; all other fields may be null.
 */
data class SourceScheduleViewDto(
    val deviceId: String? = null,
    val deviceName: String? = null,
    val inputs: List<SourceInputItemDto>? = null,
    val currentSourceInputId: String? = null,
    val maxSlots: Int = 20,
    val schedule: SourceScheduleRecordDto? = null,
    val now: SourceNowDto? = null
)
