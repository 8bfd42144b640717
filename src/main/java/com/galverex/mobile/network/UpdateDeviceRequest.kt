package com.galverex.mobile.network

/** Rename or turn a display; a null field is left as it is. */
data class UpdateDeviceRequest(
    val name: String? = null,
    val orientation: String? = null,
)
