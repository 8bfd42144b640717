/*
 * One schedule slot linking an input id to a list of day numbers and start and end strings.
 */
package com.galverex.mobile.network

data class SourceSlotDto(
    val inputId: String,
    val days: List<Int>,
    val start: String,
    val end: String,
    val inputLabel: String? = null,
    val name: String? = null
)
