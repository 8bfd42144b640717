/*
 * Holds a device's online flag, which stays null when no value is given.
 */
package com.galverex.mobile.network

data class TvStatusDeviceDto(
    val isOnline: Boolean? = null
)
