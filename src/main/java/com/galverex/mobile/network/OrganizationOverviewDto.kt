package com.galverex.mobile.network

/** The signed-in organization. */
data class OrganizationOverviewDto(
    val id: String? = null,
    val name: String? = null,
)
