/*
 * Request body that names one playlist by its ID.
 */
package com.galverex.mobile.network

data class SendGroupPlaylistRequest(val playlistId: String)
