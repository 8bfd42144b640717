/*
 * Pairs a minute count with the label shown for it.
 */
package com.galverex.mobile.network

data class MessageDurationDto(val minutes: Int, val label: String)
