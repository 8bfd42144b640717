/*
 * Groups the device, sync and playlist status parts, any of which may be null.
 */
package com.galverex.mobile.network

data class TvStatusDto(
    val device: TvStatusDeviceDto? = null,
    val sync: TvStatusSyncDto? = null,
    val playlist: TvStatusPlaylistDto? = null
)
