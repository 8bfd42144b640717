/*
 * Planned input switch, nested as ScreenSourceDto.scheduled; every field defaults to null.
 */
package com.galverex.mobile.network

data class ScreenSourceScheduledDto(
    val inputId: String? = null,
    val label: String? = null,
    val until: String? = null,
)
