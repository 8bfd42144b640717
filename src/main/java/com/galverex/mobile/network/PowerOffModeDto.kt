package com.galverex.mobile.network

/** How a display is switched off by a power schedule. */
data class PowerOffModeDto(
    val id: String,
    val label: String,
)
