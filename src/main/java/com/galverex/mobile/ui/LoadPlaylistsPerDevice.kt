/*
 * Fetches playlists for all devices concurrently, one async child per device in the receiver
 * scope, and pairs each device with its list, where a failed request gives an empty list.
 */
package com.galverex.mobile.ui

import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.network.PlaylistSummaryDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.loadPlaylistsPerDevice(
    deviceList: List<DeviceDto>,
    model: AllPlaylistsViewModel,
): List<Pair<DeviceDto, List<PlaylistSummaryDto>>> {
    val jobs = deviceList.map { dto -> async { dto to loadPlaylistsForDevice(dto, model) } }
    // The results follow the order of deviceList, and an empty deviceList gives an empty result.
    return jobs.awaitAll()
}
