package com.galverex.mobile.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.galverex.mobile.network.AuthSession
import com.galverex.mobile.network.CreateGroupRequest
import com.galverex.mobile.network.DeviceGroupSummaryDto
import com.galverex.mobile.network.GalveRexApi
import com.galverex.mobile.network.UpdateGroupRequest
import com.galverex.mobile.prefs.ListOrderStore
import kotlinx.coroutines.launch

class GroupsListViewModel(
    private val api: GalveRexApi,
) : ViewModel() {

    var groups by mutableStateOf<List<DeviceGroupSummaryDto>>(emptyList())
    var loading by mutableStateOf(false)
    /** True while a create or a rename runs; both dialogs read it for their labels. */
    var creating by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)

    fun load(savedOrder: List<String> = emptyList()) {
        viewModelScope.launch {
            loading = true
            error = null
            try {
                // Ids in savedOrder keep the user's order; groups not in it follow in server order.
                groups = ListOrderStore.mergeOrder(api.listGroups().data.orEmpty(), savedOrder) { it.id }
            } catch (e: Exception) {
                error = AuthSession.handleError(e)
            } finally {
                loading = false
            }
        }
    }

    fun moveGroup(from: Int, to: Int) {
        // Out-of-range or equal indices are ignored.
        if (from == to || from !in groups.indices || to !in groups.indices) return
        groups = groups.toMutableList().apply { add(to, removeAt(from)) }
    }

    fun createGroup(name: String, onCreated: (DeviceGroupSummaryDto) -> Unit) {
        viewModelScope.launch {
            creating = true
            error = null
            try {
                val created = api.createGroup(CreateGroupRequest(name.trim())).data
                    ?: throw IllegalStateException("Failed to create group")
                groups = groups + created
                onCreated(created)
            } catch (e: Exception) {
                error = AuthSession.handleError(e)
            } finally {
                creating = false
            }
        }
    }

    fun renameGroup(id: String, name: String, onDone: () -> Unit) {
        viewModelScope.launch {
            creating = true
            error = null
            try {
                val detail = api.updateGroup(id, UpdateGroupRequest(name = name.trim())).data
                // The row keeps its place; only the name the server saved changes.
                groups = groups.map { if (it.id == id) it.copy(name = detail?.name ?: name.trim()) else it }
                onDone()
            } catch (e: Exception) {
                error = AuthSession.handleError(e)
            } finally {
                creating = false
            }
        }
    }

    fun deleteGroup(id: String) {
        viewModelScope.launch {
            error = null
            try {
                api.deleteGroup(id)
                groups = groups.filter { it.id != id }
            } catch (e: Exception) {
                error = AuthSession.handleError(e)
            }
        }
    }

    companion object {
        fun factory(api: GalveRexApi): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    GroupsListViewModel(api) as T
            }
    }
}
