/*
 * Holds a subscription lock flag and device list, defaulting to unlocked and empty.
 */
package com.galverex.mobile.network

data class MobileSubscriptionOverviewDto(
    val locked: Boolean = false,
    val devices: List<MobileSubscriptionDeviceDto> = emptyList(),
)
