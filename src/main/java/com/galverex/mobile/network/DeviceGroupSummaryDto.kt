/*
 * Summarises a device group by id and name, with a device count that defaults to zero and an
 * optional update time.
 */
package com.galverex.mobile.network

data class DeviceGroupSummaryDto(
    val id: String,
    val name: String,
    val deviceCount: Int = 0,
    val updatedAt: String? = null,
)
