/*
 * Pairs power schedules with their options; both default to null.
 */
package com.galverex.mobile.network

data class PowerScheduleListDto(
    val schedules: List<PowerScheduleDto>? = null,
    val options: PowerScheduleOptionsDto? = null
)
