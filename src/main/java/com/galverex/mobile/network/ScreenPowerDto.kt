package com.galverex.mobile.network

/**
 * État power de l'écran.
 */
data class ScreenPowerDto(
    val off: Boolean? = null,
    val onAt: String? = null,
    val bySleep: Boolean? = null,
)
