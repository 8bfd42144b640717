package com.galverex.mobile.network

/** One choice of a widget option list (kind, position, size). */
data class WidgetChoiceDto(
    val id: String,
    val label: String,
)
