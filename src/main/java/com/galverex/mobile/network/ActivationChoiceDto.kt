/*
 * Holds one plan-and-period option that can be bought, with its labels, integer price and online
 * payment URL, each read from the JSON key named in its annotation.
 */
package com.galverex.mobile.network

import com.google.gson.annotations.SerializedName

data class ActivationChoiceDto(
    @SerializedName("plan")
    val plan: String,
    @SerializedName("period")
    val period: String,
    @SerializedName("label")
    val label: String,
    @SerializedName("periodLabel")
    val periodLabel: String,
    @SerializedName("price")
    val price: Int,
    @SerializedName("payOnlineUrl")
    val payOnlineUrl: String
)
