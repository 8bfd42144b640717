package com.galverex.mobile.network

/**
 * One sent display message, with its colours, timing, target devices and reuse data.
 */
data class DisplayMessageDto(
    val id: String,
    val text: String,
    val style: String,
    val emergency: Boolean = false,
    val textColor: String = "#FFFFFF",
    val backgroundColor: String = "#111827",
    val endsAt: String? = null,
    val stoppedAt: String? = null,
    val active: Boolean = false,
    val deviceCount: Int = 0,
    val deviceNames: List<String>? = null,
    val createdByName: String? = null,
    val startsAt: String? = null,
    val reuse: MessageReuseDto? = null,
)
