/*
 * Request body that names a plan, with period optional and null by default.
 */
package com.galverex.mobile.network

import com.google.gson.annotations.SerializedName

data class ActivationRequestBody(
    @SerializedName("plan")
    val plan: String,
    @SerializedName("period")
    val period: String? = null
)
