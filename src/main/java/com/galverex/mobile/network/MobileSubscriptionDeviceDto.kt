/*
 * Holds one device's subscription state; every field except id and name defaults to null or false.
 */
package com.galverex.mobile.network

data class MobileSubscriptionDeviceDto(
    val id: String,
    val name: String,
    val status: String? = null,
    val validUntil: String? = null,
    val daysRemaining: Int? = null,
    val planLabel: String? = null,
    val ended: Boolean = false,
    val canRenew: Boolean = false
)
