/*
 * Carries one media item's identity, type, status and file details.
 */
package com.galverex.mobile.network

/**
 * Only mimeType and fileSize may be null.
 */
data class MediaDto(
    val id: String,
    val name: String,
    val type: String,
    val status: String,
    val mimeType: String?,
    val fileSize: Long?,
)
