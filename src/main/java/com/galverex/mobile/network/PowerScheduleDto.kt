package com.galverex.mobile.network

/** Un programme d'allumage/extinction. */
data class PowerScheduleDto(
    val id: String,
    val name: String,
    // Sunday first; a null day is closed.
    val week: List<PowerDayDto?> = emptyList(),
    val closedDates: List<String>? = null,
    val offMode: String = "standby",
    val allDisplays: Boolean = true,
    val deviceIds: List<String>? = null,
    val deviceCount: Int? = null,
    val deviceNames: List<String>? = null,
    val enabled: Boolean = true,
    val offNow: Boolean = false,
    val onAt: String? = null,
    val readOnly: Boolean = false,
)
