/*
 * Request body for a styled, timed text message sent to displays.
 */
package com.galverex.mobile.network

/**
 * Every target field defaults to null when it is not set.
 */
data class SendDisplayMessageRequest(
    val text: String,
    val style: String,
    val emergency: Boolean,
    val textColor: String,
    val backgroundColor: String,
    val durationMinutes: Int,
    val allDisplays: Boolean? = null,
    val groupIds: List<String>? = null,
    val deviceIds: List<String>? = null,
)
