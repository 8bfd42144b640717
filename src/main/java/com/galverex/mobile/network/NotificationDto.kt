/*
 * Carries one notification; type and timestamp may be null, and read defaults to false.
 */
package com.galverex.mobile.network

data class NotificationDto(
    val id: String,
    val type: String? = null,
    val title: String,
    val body: String,
    val read: Boolean = false,
    val createdAt: String? = null,
)
