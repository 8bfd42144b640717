package com.galverex.mobile.ui

import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.network.PlaylistSummaryDto

/** Row metadata for the combined library grid (playlist + the device it came from, if known). */
data class AggregatedPlaylistEntry(
    val device: DeviceDto?,
    val playlist: PlaylistSummaryDto,
)
