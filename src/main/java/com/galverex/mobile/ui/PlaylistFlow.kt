package com.galverex.mobile.ui

import com.galverex.mobile.network.PlaylistSummaryDto

/**
 * This is the upper bound of the clamp; the 0.5 lower bound is written inline where it is applied.
 */
private const val MAX_TRANSITION_SECONDS = 10f

/**
 * Entries of the same group sit next to each other, from "Basic" through "Lens & film". The "none"
 * entry matches the special case in normalizeTransitionDuration, so renaming it changes the
 * duration rules.
 */
private val playlistTransitionOptions =
    listOf(
        TransitionOption("none", "None", "Basic"),
        TransitionOption("fade", "Fade", "Basic"),
        TransitionOption("crossfade", "Crossfade", "Basic"),
        TransitionOption("dissolve", "Dissolve", "Basic"),
        TransitionOption("dip_to_black", "Dip to black", "Basic"),
        TransitionOption("dip_to_white", "Dip to white", "Basic"),
        TransitionOption("slide_left", "Slide left", "Slide & push"),
        TransitionOption("slide_right", "Slide right", "Slide & push"),
        TransitionOption("slide_up", "Slide up", "Slide & push"),
        TransitionOption("slide_down", "Slide down", "Slide & push"),
        TransitionOption("push_left", "Push left", "Slide & push"),
        TransitionOption("push_right", "Push right", "Slide & push"),
        TransitionOption("push_up", "Push up", "Slide & push"),
        TransitionOption("push_down", "Push down", "Slide & push"),
        TransitionOption("diagonal_tl", "Diagonal (top-left)", "Slide & push"),
        TransitionOption("diagonal_tr", "Diagonal (top-right)", "Slide & push"),
        TransitionOption("whip_pan_left", "Whip pan left", "Slide & push"),
        TransitionOption("whip_pan_right", "Whip pan right", "Slide & push"),
        TransitionOption("wipe_left", "Wipe left", "Wipe & reveal"),
        TransitionOption("wipe_right", "Wipe right", "Wipe & reveal"),
        TransitionOption("wipe_up", "Wipe up", "Wipe & reveal"),
        TransitionOption("wipe_down", "Wipe down", "Wipe & reveal"),
        TransitionOption("curtain_open", "Curtain open reveal", "Wipe & reveal"),
        TransitionOption("iris_open", "Iris reveal (circle)", "Wipe & reveal"),
        TransitionOption("clock_wipe", "Clock wipe", "Wipe & reveal"),
        TransitionOption("venetian_blinds", "Venetian blinds", "Wipe & reveal"),
        TransitionOption("zoom_in", "Zoom in", "Zoom & motion"),
        TransitionOption("zoom_out", "Zoom out", "Zoom & motion"),
        TransitionOption("zoom_blur", "Zoom blur", "Zoom & motion"),
        TransitionOption("expand", "Expand", "Zoom & motion"),
        TransitionOption("shrink", "Shrink", "Zoom & motion"),
        TransitionOption("spin_in", "Spin in", "Zoom & motion"),
        TransitionOption("roll", "Roll transition", "Zoom & motion"),
        TransitionOption("flip_horizontal", "Flip horizontal", "Zoom & motion"),
        TransitionOption("flip_vertical", "Flip vertical", "Zoom & motion"),
        TransitionOption("graphic_match", "Graphic match", "Zoom & motion"),
        TransitionOption("defocus", "Defocus transition", "Lens & film"),
        TransitionOption("tilt_shift_blur", "Tilt shift blur", "Lens & film"),
        TransitionOption("lens_flare", "Lens flare pass", "Lens & film"),
        TransitionOption("light_leak", "Light leak", "Lens & film"),
        TransitionOption("film_burn", "Film burn", "Lens & film"),
        TransitionOption("glitch", "Glitch", "Lens & film"),
    )

// "none" has no duration; every other type is clamped to 0.5..10 seconds.
internal fun normalizeTransitionDuration(
    type: String,
    seconds: Float,
): Float =
    when (type) {
        "none" -> 0f
        else -> seconds.coerceIn(0.5f, MAX_TRANSITION_SECONDS)
    }

/**
 * Files always come before folders, joined by a middle dot. For example, 3 files and 2 folders
 * give "3 file(s) · 2 folder(s)", and 0 files with 4 folders gives "4 folder(s)".
 */
fun formatPlaylistContentSummary(playlist: PlaylistSummaryDto): String {
    val parts = mutableListOf<String>()
    if (playlist.fileCount > 0) {
        parts += "${playlist.fileCount} file(s)"
    }
    if (playlist.folderCount > 0) {
        parts += "${playlist.folderCount} folder(s)"
    }
    // A count of zero or below is left out, so a playlist with neither count above zero reads
    // "Empty" rather than an empty string.
    return if (parts.isEmpty()) "Empty" else parts.joinToString(" · ")
}
