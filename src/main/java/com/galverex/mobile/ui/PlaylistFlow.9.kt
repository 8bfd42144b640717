package com.galverex.mobile.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/**
 * Overflow menu for one playlist entry. Each item only closes the menu and reports the choice
 * through its callback; the caller applies the change.
 */
@Composable
private fun MediaItemMenu(
    entry: PlaylistMediaEntry,
    onDelete: () -> Unit,
    onDuration: () -> Unit,
    onMute: () -> Unit,
    onFitToScreen: () -> Unit,
    onAnimate: () -> Unit,
) {
    // Keyed on localId so the open state resets when this slot is reused for a different entry.
    var expanded by remember(entry.localId) { mutableStateOf(false) }
    // Display time can only be set for still images that are not animated
    val canEditDuration = !entry.mediaType.equals("video", ignoreCase = true) && !entry.animated
    // The Box anchors the dropdown to the icon button.
    Box {
        IconButton(onClick = { expanded = true }) {
            Icon(Icons.Default.MoreVert, contentDescription = "Opções")
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Any mediaType spelled "video" in any letter case hides this item.
            if (canEditDuration) {
                DropdownMenuItem(
                    text = { Text("Tempo de exibição") },
                    onClick = {
                        expanded = false
                        onDuration()
                    },
                )
            }
            // Labels show the opposite of the current flag, naming what a tap will do.
            DropdownMenuItem(
                text = { Text(if (entry.muted) "Ligar som" else "Desligar som") },
                onClick = {
                    expanded = false
                    onMute()
                },
            )
            DropdownMenuItem(
                text = { Text(if (entry.fitToScreen) "Ajustar tamanho original" else "Encaixar na tela") },
                onClick = {
                    expanded = false
                    onFitToScreen()
                },
            )
            DropdownMenuItem(
                text = { Text("Gerenciar animação") },
                onClick = {
                    expanded = false
                    onAnimate()
                },
            )
            DropdownMenuItem(
                text = { Text("Apagar") },
                onClick = {
                    expanded = false
                    onDelete()
                },
            )
        }
    }
}
