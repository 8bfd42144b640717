/*
 * Renders the plus icon button of the playlists screen; a tap passes the shared showCreate state
 * and true to setShowCreate, so whatever reads that state decides what opens.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class CreateIconButton(
    private val showCreate: androidx.compose.runtime.MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        IconButton(onClick = { setShowCreate(showCreate, true) }) {
            Icon(Icons.Default.Add, contentDescription = "Create playlist")
        }
    }
}
