/*
 * Pairs a widget list with its options, and either one is null when absent.
 */
package com.galverex.mobile.network

data class DisplayWidgetListDto(
    val widgets: List<DisplayWidgetDto>? = null,
    val options: DisplayWidgetOptionsDto? = null,
)
