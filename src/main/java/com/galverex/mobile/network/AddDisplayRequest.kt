/*
 * Request body for adding a display, where pin and claim are required and name, partnerCode and
 * rotation default to null.
 */
package com.galverex.mobile.network

import com.google.gson.annotations.SerializedName

data class AddDisplayRequest(
    @SerializedName("pin")
    val pin: String,
    @SerializedName("claim")
    val claim: String,
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("partnerCode")
    val partnerCode: String? = null,
    @SerializedName("rotation")
    val rotation: String? = null
)
