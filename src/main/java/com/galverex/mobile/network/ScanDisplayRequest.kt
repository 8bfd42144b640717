/*
 * Scan request body; Gson writes pin and claim under exactly those JSON keys.
 */
package com.galverex.mobile.network

import com.google.gson.annotations.SerializedName

data class ScanDisplayRequest(
    @SerializedName("pin") val pin: String,
    @SerializedName("claim") val claim: String
)
