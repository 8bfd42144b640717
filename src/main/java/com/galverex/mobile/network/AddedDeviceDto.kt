package com.galverex.mobile.network

/** The display an add created or found. */
data class AddedDeviceDto(
    val id: String,
    val name: String,
    val waitingForSetup: Boolean = false,
)
