/*
 * Holds the Compose state behind a combined playlist list covering shared playlists and those on
 * each device, plus the device list and busy and error flags the UI reads. load fetches the
 * devices, then the shared and per-device playlists, aggregates them and reapplies a saved id
 * order. Edits call the API first, then either patch entries in place or reload with the current
 * id order so positions survive. An entry whose device is null is treated as shared and routed to
 * the shared endpoints.
 */
package com.galverex.mobile.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.galverex.mobile.network.AuthSession
import com.galverex.mobile.network.CreatePlaylistRequest
import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.network.PlaylistSummaryDto
import com.galverex.mobile.network.GalveRexApi
import com.galverex.mobile.network.RenamePlaylistRequest
import com.galverex.mobile.prefs.ListOrderStore
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class AllPlaylistsViewModel(
    internal val api: GalveRexApi,
) : ViewModel() {

    var entries by mutableStateOf<List<AggregatedPlaylistEntry>>(emptyList())
    var allDevices by mutableStateOf<List<DeviceDto>>(emptyList())
    var loading by mutableStateOf(false)
    var creating by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var sending by mutableStateOf(false)

    fun load(savedOrder: List<String> = emptyList()) {
        viewModelScope.launch {
            loading = true
            error = null
            try {
                val devices = api.devices().data.orEmpty()
                allDevices = devices
                // A failure here yields an empty shared list instead of aborting the load; only a
                // failure from devices() reaches the catch.
                val shared = runCatching { api.listSharedPlaylists().data }
                    .getOrNull()
                    .orEmpty()
                // Fetch each device's playlists in parallel
                val perDevice = coroutineScope {
                    devices.map { device ->
                        async {
                            // Each device's failure becomes an empty list for that device alone,
                            // so one unreachable device does not fail the whole load;
                            // coroutineScope waits until every request finishes.
                            device to runCatching { api.listPlaylists(device.id).data }
                                .getOrNull()
                                .orEmpty()
                        }
                    }.awaitAll()
                }
                val aggregated = aggregatePlaylists(shared, perDevice)
                // Entries are matched to savedOrder by playlist id.
                entries = ListOrderStore.mergeOrder(aggregated, savedOrder) { it.playlist.id }
            } catch (e: Exception) {
                error = AuthSession.handleError(e)
            } finally {
                loading = false
            }
        }
    }

    fun moveEntry(from: Int, to: Int, onOrderChanged: (List<String>) -> Unit) {
        // Equal or out-of-range indices return without invoking the callback.
        if (from == to || from !in entries.indices || to !in entries.indices) return
        // Removal happens before insertion, so `to` indexes the shortened list: for [A,B,C] with
        // from 0 and to 2, removing A gives [B,C] and adding at 2 gives [B,C,A].
        entries = entries.toMutableList().apply { add(to, removeAt(from)) }
        // The callback receives the new id order for persisting.
        onOrderChanged(entries.map { it.playlist.id })
    }

    fun createPlaylist(name: String, onCreated: (AggregatedPlaylistEntry) -> Unit) {
        viewModelScope.launch {
            creating = true
            error = null
            try {
                // A null response body is turned into an exception so it is reported through error
                // like any other failure.
                val summary = api.createSharedPlaylist(CreatePlaylistRequest(name.trim())).data
                    ?: throw IllegalStateException("Failed to create playlist")
                val entry = AggregatedPlaylistEntry(device = null, playlist = summary)
                // New shared entries go at the end, not into the saved order position.
                entries = entries + entry
                onCreated(entry)
            } catch (e: Exception) {
                error = AuthSession.handleError(e)
            } finally {
                creating = false
            }
        }
    }

    fun renamePlaylist(device: DeviceDto?, playlistId: String, name: String, onDone: () -> Unit) {
        viewModelScope.launch {
            error = null
            try {
                val body = RenamePlaylistRequest(name.trim())
                if (device != null) {
                    api.renamePlaylist(device.id, playlistId, body)
                } else {
                    api.renameSharedPlaylist(playlistId, body)
                }
                // load launches its own coroutine, so onDone runs before the refreshed list
                // arrives.
                load(entries.map { it.playlist.id })
                onDone()
            } catch (e: Exception) {
                error = AuthSession.handleError(e)
            }
        }
    }

    fun deletePlaylist(device: DeviceDto?, playlistId: String, onDone: () -> Unit) {
        viewModelScope.launch {
            error = null
            try {
                if (device != null) {
                    api.deletePlaylist(device.id, playlistId)
                } else {
                    api.deleteSharedPlaylist(playlistId)
                }
                // The list is patched locally instead of reloaded; every entry with this id is
                // dropped.
                entries = entries.filter { it.playlist.id != playlistId }
                onDone()
            } catch (e: Exception) {
                error = AuthSession.handleError(e)
            }
        }
    }

    fun refreshDevices() {
        viewModelScope.launch {
            // On failure allDevices keeps its previous value.
            runCatching { api.devices().data }.getOrNull()?.let { allDevices = it }
        }
    }

    fun playOnDisplays(
        playlist: PlaylistSummaryDto,
        displays: List<DeviceDto>,
        onDone: (String) -> Unit,
    ) {
        // Skipped while a send is in progress or when there is nothing to send; no error is set in
        // either case.
        if (sending || displays.isEmpty()) return
        viewModelScope.launch {
            sending = true
            error = null
            try {
                val results = sendPlaylistToDisplays(api, playlist.id, displays)
                load(entries.map { it.playlist.id })
                runCatching { api.devices().data }.getOrNull()?.let { allDevices = it }
                onDone(sendResultMessage(playlist.name, displays.size, results))
            } finally {
                // Cleared even if sending throws, so the guard above cannot stay stuck.
                sending = false
            }
        }
    }

    fun playingOn(entry: AggregatedPlaylistEntry): List<DeviceDto> {
        // Live device reports take precedence: a device counts only if it is reachable and reports
        // this playlist id as running.
        val fromDevices = allDevices.filter { device ->
            device.runningPlaylistId == entry.playlist.id && device.isReachable
        }
        if (fromDevices.isNotEmpty()) return fromDevices
        // Otherwise the entry's own flag decides; a shared entry has no device and so yields an
        // empty list.
        return if (entry.playlist.isPlaying) listOfNotNull(entry.device) else emptyList()
    }

    companion object {
        /**
         * Lets ViewModelProvider build this class with an api argument, which the default factory
         * cannot supply.
         */
        fun factory(api: GalveRexApi): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    AllPlaylistsViewModel(api) as T
            }
    }
}
