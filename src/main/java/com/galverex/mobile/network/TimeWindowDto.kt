/*
 * Holds a start and end time, both kept as plain strings.
 */
package com.galverex.mobile.network

data class TimeWindowDto(
    val startTime: String,
    val endTime: String
)
