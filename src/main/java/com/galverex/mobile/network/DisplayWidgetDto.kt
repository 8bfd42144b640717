package com.galverex.mobile.network

/** One display widget. */
data class DisplayWidgetDto(
    val id: String,
    val kind: String,
    val name: String = "",
    val position: String = "top-right",
    val size: String = "medium",
    val opacity: Int = 100,
    val clock: WidgetClockDto? = null,
    val imageKey: String? = null,
    val imageUrl: String? = null,
    val allDisplays: Boolean = false,
    val deviceIds: List<String>? = null,
    val deviceCount: Int? = null,
    val deviceNames: List<String>? = null,
    val enabled: Boolean = true,
    val readOnly: Boolean = false,
    val createdByName: String? = null,
)
