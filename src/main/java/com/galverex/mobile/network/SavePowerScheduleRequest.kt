/*
 * Holds the fields for saving a power schedule (a per-day week, closed dates, off mode and target
 * lists), each defaulting to null.
 */
package com.galverex.mobile.network

data class SavePowerScheduleRequest(
    val name: String? = null,
    // Sunday first; a null day is closed.
    val week: List<PowerDayDto?>? = null,
    val closedDates: List<String>? = null,
    val offMode: String? = null,
    val enabled: Boolean? = null,
    val allDisplays: Boolean? = null,
    val groupIds: List<String>? = null,
    val deviceIds: List<String>? = null
)
