/*
 * Describes one screen ad by campaign, media, type, duration, plays per day, date range and URL;
 * every field defaults to null.
 */
package com.galverex.mobile.network

data class ScreenAdDto(
    val campaignId: String? = null,
    val mediaId: String? = null,
    val name: String? = null,
    val type: String? = null,
    val mimeType: String? = null,
    val durationSeconds: Int? = null,
    val playsPerDay: Int? = null,
    val startDate: String? = null,
    val endDate: String? = null,
    val url: String? = null,
)
