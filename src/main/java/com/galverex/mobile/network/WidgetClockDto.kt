/*
 * Clock widget display options; by default twelve-hour time without seconds, with the date shown.
 */
package com.galverex.mobile.network

data class WidgetClockDto(
    val hour24: Boolean = false,
    val showSeconds: Boolean = false,
    val showDate: Boolean = true,
    val textColor: String = "#FFFFFF",
    val backgroundColor: String? = null,
)
