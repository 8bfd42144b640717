/*
 * Renders one playlist row with three parts: a play button, a tappable title and summary, and an
 * overflow menu. Each action is passed to caller-supplied callbacks rather than handled here. The
 * caller owns menuFor, which holds at most one playlist. A card shows its menu only while that
 * playlist's id matches its own, so any cards sharing the state can have only one menu open.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.galverex.mobile.R
import com.galverex.mobile.network.PlaylistSummaryDto

import androidx.compose.foundation.layout.ColumnScope

/**
 * Must be called inside a ColumnScope, such as a card's column. vm must be the screen's
 * PlaylistListViewModel, because the play button writes to it.
 */
@Composable
internal fun ColumnScope.PlaylistCardContent(
    vm: PlaylistListViewModel,
    pl: PlaylistSummaryDto,
    onOpenPlaylist: (PlaylistSummaryDto) -> Unit,
    onPlayConfirmTarget: (PlaylistSummaryDto) -> Unit,
    playTint: Color,
    menuFor: MutableState<PlaylistSummaryDto?>,
    onRenameTarget: (PlaylistSummaryDto) -> Unit,
    onDeleteTarget: (PlaylistSummaryDto) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                horizontal = 4.dp,
                vertical = 8.dp
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Clears any previous message and asks the view model to load displays before handing the
        // playlist to the caller. The caller's confirmation can then list the displays.
        IconButton(
            onClick = {
                vm.message = null
                vm.loadCustomerDisplays()
                onPlayConfirmTarget(pl)
            },
            content = {
                Icon(
                    painter = painterResource(R.drawable.playlist_play),
                    contentDescription = "Play on selected display",
                    tint = playTint
                )
            }
        )
        // weight(1f) gives this column all the row width left over by the two icon buttons. The
        // click target therefore covers the whole text area.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(
                    end = 8.dp
                )
                .clickable { onOpenPlaylist(pl) },
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = pl.name,
                style = MaterialTheme.typography.titleMedium
            )
            // A shared playlist gets a suffix on its summary. For example, a summary S becomes "S
            // · All displays", while an unshared one shows S alone.
            Text(
                text = formatPlaylistContentSummary(pl) + if (pl.shared) {
                    " · All displays"
                } else {
                    ""
                },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // The Box anchors the DropdownMenu to the overflow button's position.
        Box(contentAlignment = Alignment.TopStart) {
            // Storing this playlist replaces whatever was there before. Any other card reading the
            // same state then sees a different id and shows its menu closed.
            IconButton(
                onClick = {
                    menuFor.value = pl
                },
                content = {
                    Icon(
                        imageVector = Icons.Default.MoreVert,
                        contentDescription = "More options"
                    )
                }
            )
            // The menu is open only for the playlist it was requested for
            val isMenuOpen = menuFor.value?.id == pl.id
            // The match is by id, not by instance, so the menu stays open across recompositions
            // that pass a new object for the same playlist. Dismissing it clears the state.
            DropdownMenu(expanded = isMenuOpen, onDismissRequest = {
                menuFor.value = null
            }) {
                // The menu closes first, then the caller opens the rename dialog.
                DropdownMenuItem(text = { Text("Rename") }, onClick = {
                    menuFor.value = null
                    onRenameTarget(pl)
                })
                // Follows the same order as Rename: the menu is cleared first, then the caller
                // receives the playlist to delete.
                DropdownMenuItem(text = { Text("Delete") }, onClick = {
                    menuFor.value = null
                    onDeleteTarget(pl)
                })
            }
        }
    }
}
