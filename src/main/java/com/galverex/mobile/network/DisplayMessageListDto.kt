package com.galverex.mobile.network

/**
 * A device's sent messages plus the send options.
 */
data class DisplayMessageListDto(
    val messages: List<DisplayMessageDto>? = null,
    val options: DisplayMessageOptionsDto? = null,
)
