/*
 * Holds the current and chosen playlist ids, both null unless a value is supplied.
 */
package com.galverex.mobile.network

data class TvStatusSyncDto(
    val currentPlaylistId: String? = null,
    val chosenPlaylistId: String? = null
)
