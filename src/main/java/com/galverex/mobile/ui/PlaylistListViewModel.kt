/*
 * Holds Compose-observable screen state for one device's playlists and changes it through API
 * calls launched in viewModelScope. load fetches the list and merges it with a saved id order
 * using ListOrderStore.mergeOrder. Rename, delete and send-to-displays each call load afterwards
 * with the current ids as the order, so the on-screen order survives the reload. movePlaylist and
 * createPlaylist change the list locally without fetching. Most failures become the error text
 * through AuthSession.handleError, while refreshQuietly discards them.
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
import kotlinx.coroutines.launch

class PlaylistListViewModel(
    private val api: GalveRexApi,
    val device: DeviceDto,
) : ViewModel() {
    var playlists by mutableStateOf<List<PlaylistSummaryDto>>(emptyList())
    var loading by mutableStateOf(false)
    var creating by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)

    /**
     * Null means not loaded yet. loadCustomerDisplays fills it, falling back to only this device.
     */
    var customerDisplays by mutableStateOf<List<DeviceDto>?>(null)
    /**
     * Makes playOnDisplays ignore a second send while one is running.
     */
    var sending by mutableStateOf(false)
    /** Mensagem curta com o resultado do envio para displays. */
    var message by mutableStateOf<String?>(null)

    fun load(savedOrder: List<String> = emptyList()) {
        viewModelScope.launch {
            loading = true
            error = null
            try {
                // A null data field counts as an empty list.
                val items = api.listPlaylists(device.id).data.orEmpty()
                playlists = ListOrderStore.mergeOrder(items, savedOrder) { it.id }
            } catch (e: Exception) {
                error = AuthSession.handleError(e)
            } finally {
                loading = false
            }
        }
    }

    // Reordenação otimista sem recarregar
    fun movePlaylist(from: Int, to: Int) {
        if (from == to) return
        // Out-of-range indices are ignored instead of throwing.
        if (from !in playlists.indices || to !in playlists.indices) return
        val mutable = playlists.toMutableList()
        // `to` indexes the list after removal. Example: with [A,B,C], from 0 to 2 gives [B,C] and
        // then [B,C,A].
        mutable.add(to, mutable.removeAt(from))
        playlists = mutable
    }

    /** Refresh silencioso preservando a ordem de `savedOrder`.
     *  Erros são ignorados silenciosamente — o snapshot atual sobrevive. */
    fun refreshQuietly(savedOrder: List<String> = emptyList()) {
        viewModelScope.launch {
            try {
                val items = api.listPlaylists(device.id).data.orEmpty()
                playlists = ListOrderStore.mergeOrder(items, savedOrder) { it.id }
            } catch (_: Exception) { /* mantém snapshot */ }
        }
    }

    fun renamePlaylist(playlistId: String, name: String, onDone: () -> Unit) {
        viewModelScope.launch {
            error = null
            try {
                api.renamePlaylist(device.id, playlistId, RenamePlaylistRequest(name.trim()))
                // load starts its own coroutine, so onDone runs before the reload finishes.
                load(playlists.map { it.id })
                onDone()
            } catch (e: Exception) {
                error = AuthSession.handleError(e)
            }
        }
    }

    fun deletePlaylist(playlistId: String, onDone: () -> Unit) {
        viewModelScope.launch {
            error = null
            try {
                api.deletePlaylist(device.id, playlistId)
                // Removes the deleted id so the merged order no longer lists it.
                load(playlists.map { it.id }.filter { it != playlistId })
                onDone()
            } catch (e: Exception) {
                error = AuthSession.handleError(e)
            }
        }
    }

    fun loadCustomerDisplays() {
        viewModelScope.launch {
            // Either a failed request or null data falls back to a list holding just this device.
            customerDisplays = runCatching { api.devices().data }.getOrNull() ?: listOf(device)
        }
    }

    fun playOnDisplays(playlist: PlaylistSummaryDto, displays: List<DeviceDto>, onDone: () -> Unit) {
        // Does nothing when a send is running or no displays are selected.
        if (sending || displays.isEmpty()) return
        viewModelScope.launch {
            sending = true
            error = null
            try {
                val failed = sendPlaylistToDisplays(api, playlist.id, displays)
                // Recarrega a lista mantendo a ordem atual.
                load(playlists.map { it.id })
                // The text goes to error only when every display failed. Example: with 3 displays,
                // 3 failures set error, but 1 failure sets message.
                if (failed.size == displays.size) {
                    error = sendResultMessage(playlist.name, displays.size, failed)
                } else {
                    message = sendResultMessage(playlist.name, displays.size, failed)
                }
                onDone()
            } finally {
                sending = false
            }
        }
    }

    fun createPlaylist(name: String, onCreated: (PlaylistSummaryDto) -> Unit) {
        viewModelScope.launch {
            creating = true
            error = null
            try {
                val created = api.createPlaylist(device.id, CreatePlaylistRequest(name.trim())).data
                    ?: throw IllegalStateException("Failed to create playlist")
                // Appended at the end without a refetch, so the new item's position comes from
                // this line alone.
                playlists = playlists + created
                onCreated(created)
            } catch (e: Exception) {
                error = AuthSession.handleError(e)
            } finally {
                creating = false
            }
        }
    }

    companion object {
        /**
         * The factory ignores modelClass and always builds a PlaylistListViewModel, so it must
         * only be asked for that class.
         */
        fun listFactory(api: GalveRexApi, device: DeviceDto): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    PlaylistListViewModel(api, device) as T
            }
    }
}
