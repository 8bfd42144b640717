/*
 * Groups space and plan details with a request list that defaults to empty.
 */
package com.galverex.mobile.network

data class StorageInfoDto(
    val space: StorageSpaceDto,
    val plans: StoragePlansDto,
    val requests: List<StorageRequestDto> = emptyList()
)
