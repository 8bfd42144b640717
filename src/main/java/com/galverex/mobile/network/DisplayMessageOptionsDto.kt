package com.galverex.mobile.network

/**
 * Send options: the max text length, the duration choices, the colour schemes and the
 * default duration in minutes. `durations` carries [MessageDurationDto] entries; `colours` [com.galverex.mobile.network.MessageColourDto] schemes.
 */
data class DisplayMessageOptionsDto(
    val maxLength: Int = 500,
    val durations: List<MessageDurationDto>? = null,
    val colours: List<MessageColourDto>? = null,
    val defaultDurationMinutes: Int = 60,
)
