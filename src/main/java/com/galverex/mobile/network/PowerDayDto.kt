package com.galverex.mobile.network

/** Un créneau d'un programme : on=allumage, off=extinction. */
data class PowerDayDto(
    val on: String,
    val off: String,
)
