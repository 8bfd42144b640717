/*
 * Carries the widget choices offered for displays, with fallback limits.
 */
package com.galverex.mobile.network

/**
 * Every list defaults to null; the image cap defaults to 8,388,608 bytes.
 */
data class DisplayWidgetOptionsDto(
    val kinds: List<WidgetChoiceDto>? = null,
    val positions: List<WidgetChoiceDto>? = null,
    val sizes: List<WidgetChoiceDto>? = null,
    val opacities: List<WidgetOpacityDto>? = null,
    val clockStyles: List<ClockStyleDto>? = null,
    val defaultClock: WidgetClockDto? = null,
    val maxWidgets: Int = 20,
    // Upload cap in bytes.
    val imageMaxBytes: Long = 8L * 1024 * 1024,
)
