package com.galverex.mobile.network

/** A clock face the widget can show. */
data class ClockStyleDto(
    val id: String,
    val label: String,
    val textColor: String = "#FFFFFF",
    val backgroundColor: String? = null,
)
