/*
 * Holds one activation request read from JSON: its id, display label, integer price and status
 * string.
 */
package com.galverex.mobile.network

import com.google.gson.annotations.SerializedName

data class ActivationRequestDto(
    @SerializedName("id")
    val id: String,
    @SerializedName("label")
    val label: String,
    @SerializedName("price")
    val price: Int,
    @SerializedName("status")
    val status: String
)
