/*
 * Supplies the Rename and Delete entries of one playlist row's dropdown menu, working only through
 * the mutable states passed in. Each click first passes null to setMenuFor for the menuFor state;
 * Rename then marks the entry as the rename target and seeds renameName with the playlist's
 * current name, while Delete marks it as the delete target.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class PlaylistMenuItems(
    private val entry: AggregatedPlaylistEntry,
    private val menuFor: androidx.compose.runtime.MutableState<AggregatedPlaylistEntry?>,
    private val renameTarget: androidx.compose.runtime.MutableState<AggregatedPlaylistEntry?>,
    private val renameName: androidx.compose.runtime.MutableState<String>,
    private val deleteTarget: androidx.compose.runtime.MutableState<AggregatedPlaylistEntry?>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Seeding renameName gives the rename confirm button, which reads that same state, the
        // existing name to start from.
        DropdownMenuItem(
            text = { Text("Rename") },
            onClick = {
                setMenuFor(menuFor, null)
                setRenameTarget(renameTarget, entry)
                setRenameName(renameName, entry.playlist.name)
            },
        )
        DropdownMenuItem(
            text = { Text("Delete") },
            onClick = {
                setMenuFor(menuFor, null)
                setDeleteTarget(deleteTarget, entry)
            },
        )
    }
}
