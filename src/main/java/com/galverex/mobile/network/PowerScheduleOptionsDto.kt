/*
 * Lists power-off modes; maxClosedDates defaults to 60 when the constructor omits it.
 */
package com.galverex.mobile.network

data class PowerScheduleOptionsDto(
    val offModes: List<PowerOffModeDto>? = null,
    val maxClosedDates: Int = 60
)
