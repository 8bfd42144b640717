/*
 * Reports the playing playlist item, its index, ad flag and start time; every field is nullable.
 */
package com.galverex.mobile.network

data class ScreenNowPlayingDto(
    val playlistId: String? = null,
    val mediaId: String? = null,
    val index: Int? = null,
    val ad: Boolean? = null,
    val startedAt: String? = null,
)
