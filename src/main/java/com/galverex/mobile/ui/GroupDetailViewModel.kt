/*
 * Holds the state of one device group's screen in Compose-observable fields, which it loads and
 * changes through the API in viewModelScope coroutines. Building an instance starts refresh, which
 * fetches the group detail, then the full device list, then the group's playlists, in that order.
 * Saving devices and sending a playlist each set their own busy flag and clear error. On success
 * they call the caller's callback, and any exception becomes the error text through
 * AuthSession.handleError.
 */
package com.galverex.mobile.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.galverex.mobile.network.AuthSession
import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.network.DeviceGroupDetailDto
import com.galverex.mobile.network.GroupPlaylistOptionDto
import com.galverex.mobile.network.GalveRexApi
import com.galverex.mobile.network.SendGroupPlaylistRequest
import com.galverex.mobile.network.UpdateGroupRequest
import kotlinx.coroutines.launch

class GroupDetailViewModel(
    private val api: GalveRexApi,
    val groupId: String,
) : ViewModel() {
    var detail by mutableStateOf<DeviceGroupDetailDto?>(null)
    var allDevices by mutableStateOf<List<DeviceDto>>(emptyList())
    var playlists by mutableStateOf<List<GroupPlaylistOptionDto>>(emptyList())
    var loadingPlaylists by mutableStateOf(false)
    var loading by mutableStateOf(false)
    var saving by mutableStateOf(false)
    var sending by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var message by mutableStateOf<String?>(null)

    /**
     * Loading starts as soon as the model is built, so the UI does not have to call refresh
     * itself.
     */
    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            loading = true
            error = null
            try {
                detail = api.getGroup(groupId).data
                allDevices = api.devices().data.orEmpty()
                // This step runs only after getGroup and devices both return without throwing.
                // loadPlaylists catches its own exceptions, so a playlist failure sets error
                // without reaching this catch.
                loadPlaylists()
            } catch (e: Exception) {
                error = AuthSession.handleError(e)
            } finally {
                loading = false
            }
        }
    }

    fun reloadPlaylists() {
        viewModelScope.launch { loadPlaylists() }
    }

    /**
     * Shared by refresh and reloadPlaylists. It never clears error itself, so an older message
     * stays after a reload unless a new failure replaces it.
     */
    private suspend fun loadPlaylists() {
        loadingPlaylists = true
        try {
            playlists = api.listGroupPlaylists(groupId).data.orEmpty().sortedBy { it.playlistName }
        } catch (e: Exception) {
            playlists = emptyList()
            error = AuthSession.handleError(e)
        } finally {
            loadingPlaylists = false
        }
    }

    fun saveDevices(deviceIds: List<String>, onDone: () -> Unit) {
        viewModelScope.launch {
            saving = true
            error = null
            try {
                // The server's reply replaces detail, so the screen shows the saved membership.
                // onDone runs only if updateGroup does not throw.
                detail = api.updateGroup(groupId, UpdateGroupRequest(deviceIds = deviceIds)).data
                onDone()
            } catch (e: Exception) {
                error = AuthSession.handleError(e)
            } finally {
                saving = false
            }
        }
    }

    fun sendPlaylist(playlistId: String, onDone: () -> Unit) {
        viewModelScope.launch {
            sending = true
            error = null
            message = null
            try {
                val result = api.sendGroupPlaylist(groupId, SendGroupPlaylistRequest(playlistId))
                // Falls back to a fixed text when the reply has no data or no message.
                message = result.data?.message ?: "Playlist sent"
                onDone()
            } catch (e: Exception) {
                error = AuthSession.handleError(e)
            } finally {
                sending = false
            }
        }
    }

    companion object {
        fun factory(api: GalveRexApi, groupId: String): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                // create returns a GroupDetailViewModel whatever modelClass asks for, so the cast
                // is unchecked.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    GroupDetailViewModel(api, groupId) as T
            }
    }
}
