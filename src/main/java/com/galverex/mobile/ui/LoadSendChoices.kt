/*
 * Loads the displays a playlist can be sent to from the view model and writes them into the
 * send-choices state. On failure it reports the error and writes null instead.
 */
package com.galverex.mobile.ui

import androidx.compose.runtime.MutableState

import com.galverex.mobile.network.AuthSession
import com.galverex.mobile.network.DeviceDto

private suspend fun loadSendChoices(vm: PlaylistEditorViewModel, sendChoices: MutableState<List<DeviceDto>?>) {
    var choices: List<DeviceDto>? = null
    val result = runCatching { vm.loadSendableDisplays() }
    result.onSuccess { choices = it }
    result.onFailure {
        // Throwables that are not exceptions are wrapped before being reported
        vm.setError(AuthSession.handleError(it as? Exception ?: Exception(it)))
        // A failed load stores null, so any earlier list is cleared.
        choices = null
    }
    setSendChoices(sendChoices, choices)
}
