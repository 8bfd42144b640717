/*
 * Wraps the added device together with a partner link that may be null.
 */
package com.galverex.mobile.network

import com.google.gson.annotations.SerializedName

data class AddedDisplayDto(
    @SerializedName("device")
    val device: AddedDeviceDto,
    @SerializedName("partner")
    val partner: PartnerLinkDto? = null
)
