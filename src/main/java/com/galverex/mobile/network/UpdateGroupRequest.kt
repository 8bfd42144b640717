package com.galverex.mobile.network

/** Group update: a null field is left as it is. */
data class UpdateGroupRequest(
    val name: String? = null,
    val deviceIds: List<String>? = null,
)
