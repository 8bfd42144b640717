package com.galverex.mobile.network

import com.google.gson.annotations.SerializedName

/**
 * Carries only the id of a device that was already added.
 */
data class AlreadyAddedDto(
    @SerializedName("deviceId")
    val deviceId: String
)
