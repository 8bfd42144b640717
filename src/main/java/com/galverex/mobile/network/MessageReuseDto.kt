/*
 * Holds an optional duration, colour id and targets; each defaults to null.
 */
package com.galverex.mobile.network

data class MessageReuseDto(
    val durationMinutes: Int? = null,
    val colourId: String? = null,
    val targets: MessageTargetsDto? = null,
)
