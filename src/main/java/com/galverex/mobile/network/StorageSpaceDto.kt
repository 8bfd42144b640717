/*
 * Reports byte totals and display counts; pendingBytes defaults to zero, activeExpansions to an
 * empty list.
 */
package com.galverex.mobile.network

data class StorageSpaceDto(
    val usedBytes: Long,
    val pendingBytes: Long = 0,
    val includedBytes: Long,
    val purchasedBytes: Long,
    val totalBytes: Long,
    val availableBytes: Long,
    val directDisplays: Int,
    val expertDisplays: Int,
    val activeExpansions: List<StorageExpansionDto> = emptyList()
)
