/*
 * Gson-mapped activation response for one device: the device, its plan status code and display
 * label, the offered choices, any open request and any partner link.
 */
package com.galverex.mobile.network

import com.google.gson.annotations.SerializedName

/**
 * Kotlin callers may omit choices (empty list), openRequest and partner (both null).
 */
data class DisplayActivationDto(
    @SerializedName("device") val device: ActivationDeviceDto,
    @SerializedName("planStatus") val planStatus: String,
    @SerializedName("planStatusLabel") val planStatusLabel: String,
    @SerializedName("choices") val choices: List<ActivationChoiceDto> = emptyList(),
    @SerializedName("openRequest") val openRequest: ActivationRequestDto? = null,
    @SerializedName("partner") val partner: PartnerLinkDto? = null
)
