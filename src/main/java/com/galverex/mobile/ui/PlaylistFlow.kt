/*
 * Normalizes transition durations by type and turns a playlist's file and folder counts into a
 * one-line text summary.
 */
package com.galverex.mobile.ui

import com.galverex.mobile.network.PlaylistSummaryDto

// "none" has no duration; every other type is clamped to 0.5..10 seconds.
internal fun normalizeTransitionDuration(
    type: String,
    seconds: Float,
): Float =
    when (type) {
        "none" -> 0f
        else -> seconds.coerceIn(0.5f, MAX_TRANSITION_SECONDS)
    }

fun formatPlaylistContentSummary(playlist: PlaylistSummaryDto): String {
    val parts = mutableListOf<String>()
    if (playlist.fileCount > 0) {
        parts += "${playlist.fileCount} file(s)"
    }
    if (playlist.folderCount > 0) {
        parts += "${playlist.folderCount} folder(s)"
    }
    // Counts of zero or below are skipped, so 3 files and 0 folders gives "3 file(s)", and both
    // zero gives "Empty".
    return if (parts.isEmpty()) "Empty" else parts.joinToString(" · ")
}
