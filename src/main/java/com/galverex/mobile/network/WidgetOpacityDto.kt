/*
 * Pairs an integer widget opacity value with a text label; both are required.
 */
package com.galverex.mobile.network

data class WidgetOpacityDto(
    val value: Int,
    val label: String,
)
