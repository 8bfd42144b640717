package com.galverex.mobile.ui

import androidx.compose.material.icons.Icons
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
