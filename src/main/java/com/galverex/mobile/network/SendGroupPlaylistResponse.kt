/*
 * Send outcome with sent and total counts; message is nullable and results defaults empty.
 */
package com.galverex.mobile.network

data class SendGroupPlaylistResponse(
    val groupId: String,
    val playlistId: String,
    val sent: Int,
    val total: Int,
    val message: String?,
    val results: List<GroupSendResultDto> = emptyList(),
)
