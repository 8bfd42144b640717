/*
 * Draws one playlist row for a lazy list as a card with a play button, a tappable
 * title-and-details column and an overflow menu. The row writes its entry into MutableState slots
 * owned by the caller: the play-confirmation slot, the menu slot, and the rename and delete slots
 * it hands to PlaylistMenuItems. Dialogs and other screens that read those slots react to the
 * writes. Opening a playlist goes straight through the onOpenPlaylist callback with the entry's
 * device, which may be null. Whether the menu is open comes from comparing playlist ids in the
 * shared menu slot.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.network.PlaylistSummaryDto

/**
 * Holds the caller's callback and the state slots shared by every row, so each row can set or
 * clear them. A null value in a target slot means nothing is selected for that action.
 */
internal class PlaylistListItem(
    val onOpenPlaylist: (DeviceDto?, PlaylistSummaryDto) -> Unit,
    val playConfirmTarget: MutableState<AggregatedPlaylistEntry?>,
    val menuFor: MutableState<AggregatedPlaylistEntry?>,
    val renameTarget: MutableState<AggregatedPlaylistEntry?>,
    val renameName: MutableState<String>,
    val deleteTarget: MutableState<AggregatedPlaylistEntry?>
) {
    /**
     * The caller's dragModifier is chained after fillMaxWidth, so drag handling covers the whole
     * card.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
        entry: AggregatedPlaylistEntry,
        dragModifier: Modifier
    ) {
        // Green play icon while the playlist is playing, grey otherwise
        val tint = if (entry.playlist.isPlaying) Color(0xFF43A047) else Color(0xFF9E9E9E)
        Card(
            modifier = Modifier.fillMaxWidth().then(dragModifier)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Play action opens a confirmation dialog.
                IconButton(
                    onClick = {
                        playConfirmTarget.value = entry
                    }
                ) {
                    PlayIcon(tint = tint)
                }
                // Tap center row to open the playlist
                androidx.compose.foundation.layout.Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(end = 8.dp)
                        .clickable { onOpenPlaylist(entry.device, entry.playlist) },
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    androidx.compose.material3.Text(
                        text = entry.playlist.name,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // A null device means the entry covers all displays. Otherwise the space name
                    // is added only when present, giving for example "Lobby · " followed by the
                    // content summary.
                    val details = buildString {
                        if (entry.device == null) {
                            append("All displays · ")
                        } else {
                            entry.device.spaceName?.let { append("$it · ") }
                        }
                        append(formatPlaylistContentSummary(entry.playlist))
                    }
                    androidx.compose.material3.Text(
                        text = details,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // The Box wraps both the icon button and the DropdownMenu, so the menu is anchored
                // to the button's position.
                Box(contentAlignment = Alignment.TopStart) {
                    IconButton(
                        onClick = { menuFor.value = entry }
                    ) {
                        MoreOptionsIcon()
                    }
                    // Expansion is decided by matching playlist ids rather than whole entries, so
                    // it follows whatever entry the menu slot holds. Dismissing clears the shared
                    // slot, which closes the menu.
                    DropdownMenu(
                        expanded = menuFor.value?.playlist?.id == entry.playlist.id,
                        onDismissRequest = { menuFor.value = null }
                    ) {
                        // PlaylistMenuItems gets the same shared slots as this row, so whatever
                        // its items write is seen by the caller.
                        with(PlaylistMenuItems(
                            entry = entry,
                            menuFor = menuFor,
                            renameTarget = renameTarget,
                            renameName = renameName,
                            deleteTarget = deleteTarget
                        )) { invoke() }
                    }
                }
            }
        }
    }
}
