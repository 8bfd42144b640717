/*
 * Shows a back-arrow icon button that runs onBack when tapped.
 */
package com.galverex.mobile.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun BackIconButton(onBack: () -> Unit) {
    // The auto-mirrored arrow flips for right-to-left layouts, and "Back" is its accessibility
    // label.
    IconButton(
        onClick = onBack,
        content = {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
        },
    )
}
