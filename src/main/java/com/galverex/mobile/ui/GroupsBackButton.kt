/*
 * Draws a back-arrow icon button that calls the given callback when tapped, labelled Back for
 * screen readers.
 */
package com.galverex.mobile.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
private fun GroupsBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "Back") }
}
