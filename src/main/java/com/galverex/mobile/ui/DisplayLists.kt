package com.galverex.mobile.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.network.DeviceGroupSummaryDto

/** The screen's display and group listings, plus whether they have been loaded. */
class DisplayLists {
    var groups by mutableStateOf<List<DeviceGroupSummaryDto>>(emptyList())
    var devices by mutableStateOf<List<DeviceDto>>(emptyList())
    /**
     * This stays false until set, which keeps "not loaded yet" apart from "loaded but empty".
     */
    var loaded by mutableStateOf(false)

    /** Active or offline displays that are neither read-only nor one-time activations. */
    val usable: List<DeviceDto>
        get() = devices.filter { (it.status == "active" || it.status == "offline") && !it.readOnly && !it.oneTimeActivation }
}
