/*
 * Holds one device group's id, name and devices; devices default to an empty list.
 */
package com.galverex.mobile.network

data class DeviceGroupDetailDto(
    val id: String,
    val name: String,
    val devices: List<DeviceDto> = emptyList(),
)
