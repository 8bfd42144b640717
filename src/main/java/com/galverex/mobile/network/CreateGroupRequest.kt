package com.galverex.mobile.network

/** Body of a new group. */
data class CreateGroupRequest(
    val name: String,
)
