/*
 * Describes one display by its pin, with optional hardware, OS and app versions, a suggested name,
 * and nested already-added and partner records.
 */
package com.galverex.mobile.network

import com.google.gson.annotations.SerializedName

data class ScannedDisplayDto(
    @SerializedName("pin") val pin: String,
    @SerializedName("hardwareModel") val hardwareModel: String? = null,
    @SerializedName("osVersion") val osVersion: String? = null,
    @SerializedName("appVersion") val appVersion: String? = null,
    @SerializedName("suggestedName") val suggestedName: String = "",
    @SerializedName("alreadyAdded") val alreadyAdded: AlreadyAddedDto? = null,
    @SerializedName("partner") val partner: PartnerLinkDto? = null
)
