/*
 * Pairs an unread count with notification items; when omitted, they default to zero and an empty
 * list.
 */
package com.galverex.mobile.network

data class NotificationListDto(
    val unreadCount: Int = 0,
    val items: List<NotificationDto> = emptyList(),
)
