/*
 * Describes one playlist media item: fixed fields identify the item and its source, while the
 * `var` fields hold its identifiers and per-item playback settings, which can be changed in place.
 */
package com.galverex.mobile.ui

import android.net.Uri
import java.util.UUID

/**
 * Each new entry gets a fresh random `localId` unless one is passed. `equals` and `hashCode`
 * include the `var` fields, so changing one while the entry is a set member or map key makes it
 * unfindable.
 */
data class PlaylistMediaEntry(
    val localId: String = UUID.randomUUID().toString(),
    val uri: Uri? = null,
    val displayName: String,
    val mediaType: String,
    val mimeType: String = "application/octet-stream",
    val folderLabel: String? = null,
    var mediaId: String? = null,
    var itemId: String? = null,
    var uploading: Boolean = false,
    val waiting: Boolean = false,
    val error: String? = null,
    var durationSeconds: Int = 10,
    var muted: Boolean = false,
    var fitToScreen: Boolean = false,
    var transitionType: String = "none",
    var transitionDurationSeconds: Float = 0f,
    val thumbnailUrl: String? = null,
    val animated: Boolean = false,
    val mediaDurationMs: Long? = null,
    val playbackUrl: String? = null,
)
