package com.galverex.mobile

import android.content.Context
import androidx.compose.runtime.MutableState
import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.prefs.ListOrderStore

// Persists the current device order as a list of device ids.
private suspend fun saveDeviceOrder(context: Context, orderedDevices: MutableState<List<DeviceDto>>) {
    // Only ids are stored under the "devices" key, so the saved order refers to devices by id
    // rather than by list position. An empty list saves an empty order.
    ListOrderStore.saveOrder(context, "devices", orderedDevices.value.map { it.id })
}
