package com.galverex.mobile.ui

import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.network.PlaylistSummaryDto

// A failed request or missing data counts as a device without playlists.
internal suspend fun loadPlaylistsForDevice(
    dto: DeviceDto,
    model: AllPlaylistsViewModel,
): List<PlaylistSummaryDto> =
    runCatching { model.api.listPlaylists(dto.id).data }.getOrNull() ?: emptyList()
