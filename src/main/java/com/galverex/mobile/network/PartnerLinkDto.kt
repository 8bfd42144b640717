/*
 * Holds a code, name and type, which Gson reads from the JSON keys of the same names.
 */
package com.galverex.mobile.network

import com.google.gson.annotations.SerializedName

data class PartnerLinkDto(
    @SerializedName("code") val code: String? = null,
    @SerializedName("name") val name: String = "",
    @SerializedName("type") val type: String = ""
)
