package com.galverex.mobile

import android.content.Context
import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.prefs.ListOrderStore

// Persists the current device order as a list of device ids.
internal suspend fun persistDeviceOrder(context: Context, orderedDevices: List<DeviceDto>) {
    // Only ids are stored under the "devices" key, so the saved order refers to devices by id
    // rather than by list position. An empty list saves an empty order.
    ListOrderStore.saveOrder(context, "devices", orderedDevices.map { it.id })
}
