/*
 * Holds a device's id, name and status from JSON; waitingForSetup defaults to false when the
 * object is built in Kotlin.
 */
package com.galverex.mobile.network

import com.google.gson.annotations.SerializedName

data class ActivationDeviceDto(
    @SerializedName("id")
    val id: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("status")
    val status: String,
    @SerializedName("waitingForSetup")
    val waitingForSetup: Boolean = false
)
