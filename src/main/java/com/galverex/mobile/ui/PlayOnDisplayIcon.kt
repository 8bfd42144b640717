package com.galverex.mobile.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Play icon with a tint chosen by the caller.
 */
private class PlayOnDisplayIcon(
    private val playTint: Color,
) {
    @Composable
    operator fun invoke() {
        // The content description gives screen readers a label for an icon with no text.
        Icon(
            Icons.Filled.PlayCircle,
            contentDescription = "Play on display",
            tint = playTint,
        )
    }
}

/** The play icon of a playlist row, tinted by the caller. */
@Composable
internal fun PlayIcon(tint: Color) = PlayOnDisplayIcon(tint)()

/** The ⋮ icon that opens a playlist row's menu. */
@Composable
internal fun MoreOptionsIcon() = Icon(Icons.Default.MoreVert, contentDescription = "More options")
