package com.galverex.mobile.ui

import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.network.PlaylistSummaryDto

// Shared playlists come first; each device then adds its non-shared playlists
// whose ids have not been seen yet.
internal fun aggregatePlaylists(
    shared: List<PlaylistSummaryDto>,
    perDevice: List<Pair<DeviceDto, List<PlaylistSummaryDto>>>,
): List<AggregatedPlaylistEntry> {
    val entries = mutableListOf<AggregatedPlaylistEntry>()
    shared.forEach { playlist ->
        entries += AggregatedPlaylistEntry(null, playlist)
    }

    // Seeded with the shared ids so a device playlist reusing a shared id is dropped; among
    // devices, the first one listing an id keeps it.
    val seenPlaylistIds = shared.map { it.id }.toMutableSet()
    perDevice.forEach { (device, playlists) ->
        playlists
            .filterNot { it.shared }
            .forEach { playlist ->
                if (seenPlaylistIds.add(playlist.id)) {
                    entries += AggregatedPlaylistEntry(device, playlist)
                }
            }
    }
    return entries
}
