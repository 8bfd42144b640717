/*
 * Summarizes one playlist; only id, name, status and version lack defaults, so the other fields
 * can be omitted.
 */
package com.galverex.mobile.network

data class PlaylistSummaryDto(
    val id: String,
    val name: String,
    val status: String,
    val version: Int,
    val loop: Boolean = true,
    val itemCount: Int = 0,
    val fileCount: Int = 0,
    val folderCount: Int = 0,
    val isPlaying: Boolean = false,
    val shared: Boolean = false,
    val updatedAt: String? = null,
)
