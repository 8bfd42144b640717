/*
 * Renders the rename dialog's confirm button for one playlist entry, reading the typed name from
 * the shared renameName state. The button is disabled while that name is blank. Otherwise its
 * click asks the view model to rename the playlist on the entry's device and passes a callback
 * that clears the rename target and the typed name.
 */
package com.galverex.mobile.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class RenameConfirmButton(
    private val model: AllPlaylistsViewModel,
    private val entry: AggregatedPlaylistEntry,
    private val renameName: androidx.compose.runtime.MutableState<String>,
    private val renameTarget: androidx.compose.runtime.MutableState<AggregatedPlaylistEntry?>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                if (renameNameOf(renameName).isNotBlank()) {
                    model.renamePlaylist(
                        device = entry.device,
                        playlistId = entry.playlist.id,
                        name = renameNameOf(renameName),
                    ) {
                        // Close the rename dialog once the rename has gone through
                        setRenameTarget(renameTarget, null)
                        setRenameName(renameName, "")
                    }
                }
            },
            enabled = renameNameOf(renameName).isNotBlank(),
        ) { Text("Confirm") }
    }
}
