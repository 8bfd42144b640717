/*
 * Holds Compose-observable state for a device list and runs calls to the GalveRex API in
 * viewModelScope, starting a device load as soon as it is constructed. Loading, QR claiming and
 * device updates each write the devices list, while message and error carry the results shown to
 * the user. Every failure that is reported goes through handleError, which turns the exception
 * into error text via AuthSession.
 */
package com.galverex.mobile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.galverex.mobile.network.AuthSession
import com.galverex.mobile.network.ChangePasswordRequest
import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.network.GalveRexApi
import com.galverex.mobile.network.TvPairingClient
import com.galverex.mobile.network.UpdateDeviceRequest
import kotlinx.coroutines.launch

class MobileViewModel(private val api: GalveRexApi) : ViewModel() {
    var devices by mutableStateOf<List<DeviceDto>>(emptyList())
    var loading by mutableStateOf(false)
    var claiming by mutableStateOf(false)
    var message by mutableStateOf<String?>(null)
    var error by mutableStateOf<String?>(null)

    init { loadDevices() }

    fun clearError() { error = null }

    fun loadDevices() {
        // A null data field counts as an empty list rather than an error, and only this path turns
        // on the loading spinner.
        load(showSpinner = true) { devices = api.devices().data ?: emptyList() }
    }

    fun refreshDevices() {
        viewModelScope.launch {
            // Silent refresh: failures are ignored
            try {
                // Neither loading nor error is touched here, so a failed refresh leaves the screen
                // exactly as it was.
                devices = api.devices().data ?: emptyList()
            } catch (e: Exception) {
            }
        }
    }

    fun claimFromQr(rawQr: String, onDone: (Boolean) -> Unit) {
        viewModelScope.launch {
            claiming = true
            error = null
            message = null
            try {
                val res = TvPairingClient.claimDeviceFromQr(api, rawQr)
                message = res.message
                clearError()
                // The claim has already succeeded here, so a failed re-fetch keeps the old list
                // and the claim is still reported done.
                runCatching { devices = api.devices().data ?: emptyList() }
                onDone(true)
            } catch (e: Exception) {
                handleError(e)
                onDone(false)
            } finally {
                claiming = false
            }
        }
    }

    fun changePassword(current: String, newPassword: String) {
        load {
            api.changePassword(ChangePasswordRequest(current, newPassword))
            message = "Password updated"
        }
    }

    fun updateDevice(deviceId: String, name: String?, orientation: String?, onUpdated: (DeviceDto) -> Unit) {
        viewModelScope.launch {
            error = null
            try {
                val device = api.updateDevice(deviceId, UpdateDeviceRequest(name, orientation)).data
                    ?: throw IllegalStateException("Update failed")
                // Only the entry with the matching id is replaced; if no entry matches, the list
                // stays the same and the device is not added.
                devices = devices.map { if (it.id == deviceId) device else it }
                onUpdated(device)
            } catch (e: Exception) {
                handleError(e)
            }
        }
    }

    /**
     * With the default showSpinner false, as changePassword uses, loading is left untouched; when
     * it is true, the finally block resets it even after an exception.
     */
    private fun load(showSpinner: Boolean = false, block: suspend () -> Unit) {
        viewModelScope.launch {
            if (showSpinner) loading = true
            try {
                block()
            } catch (e: Exception) {
                handleError(e)
            } finally {
                if (showSpinner) loading = false
            }
        }
    }

    internal fun handleError(e: Exception) { error = AuthSession.handleError(e) }

    companion object {
        fun factory(api: GalveRexApi): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = MobileViewModel(api) as T
        }
    }
}
