/*
 * One source schedule record, where enabled defaults to true and slots default to null.
 */
package com.galverex.mobile.network

data class SourceScheduleRecordDto(
    val id: String,
    val enabled: Boolean = true,
    val slots: List<SourceSlotDto>? = null,
    val createdByName: String? = null,
    val updatedAt: String? = null,
)
