/*
 * Gson maps the three optional strings to the JSON keys display, plan and period.
 */
package com.galverex.mobile.network

import com.google.gson.annotations.SerializedName

data class WebsiteLinkRequest(
    @SerializedName("display") val display: String? = null,
    @SerializedName("plan") val plan: String? = null,
    @SerializedName("period") val period: String? = null
)
