/*
 * Draws one playlist row: a play button, a clickable name and summary, and an overflow menu with
 * rename and delete entries. Apart from opening the playlist through the callback, the row acts
 * only by writing the tapped playlist into MutableState holders that the caller owns and reads.
 * The menu holder can be shared by several rows, since each row checks the target's id before
 * expanding.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayCircle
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.galverex.mobile.R
import com.galverex.mobile.network.PlaylistSummaryDto

/**
 * If every row receives the same menuFor holder, opening one row's menu moves the target, which
 * collapses any other row's menu.
 */
@Composable
internal fun ColumnScope.PlaylistRowContent(
    pl: PlaylistSummaryDto,
    onOpenPlaylist: (PlaylistSummaryDto) -> Unit,
    playConfirmTarget: MutableState<PlaylistSummaryDto?>,
    playTint: Color,
    menuFor: MutableState<PlaylistSummaryDto?>,
    renameTarget: MutableState<PlaylistSummaryDto?>,
    renameName: MutableState<String>,
    deleteTarget: MutableState<PlaylistSummaryDto?>,
) = Row(
    Modifier
        .fillMaxWidth()
        .padding(horizontal = 4.dp, vertical = 8.dp),
    Arrangement.Start,
    Alignment.CenterVertically,
) {
    // Tapping play only stores pl as the confirm target, and nothing starts playing here.
    IconButton(
        onClick = { playConfirmTarget.value = pl },
        content = { playIcon(playTint) },
    )
    // weight(1f) lets the text column fill the width left over after both icon buttons, which
    // keeps the menu button at the row's end. Clicks are handled on this column only, so the play
    // and menu buttons do not open the playlist.
    Column(
        Modifier
            .weight(1f)
            .padding(end = 8.dp)
            .clickable { onOpenPlaylist(pl) },
        Arrangement.spacedBy(4.dp),
        Alignment.Start,
    ) {
        Text(pl.name, style = MaterialTheme.typography.titleMedium)
        Text(
            text = buildString {
                append(formatPlaylistContentSummary(pl))
                // Shared playlists get a marker appended, e.g. "<summary> · All displays".
                if (pl.shared) append(" · All displays")
            },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    // Wrapping the menu button and the DropdownMenu in one Box anchors the popup to the button.
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(
            onClick = { menuFor.value = pl },
            content = { menuIcon() },
        )
        // The menu is open only for the playlist whose id matches the current menu target
        DropdownMenu(
            expanded = menuFor.value?.id == pl.id,
            onDismissRequest = { menuFor.value = null },
        ) {
            // Rename clears the menu target first, then seeds renameName with the current name so
            // that editing starts from it.
            DropdownMenuItem(
                text = { renameText() },
                onClick = {
                    menuFor.value = null
                    renameTarget.value = pl
                    renameName.value = pl.name
                },
            )
            // Delete clears the menu target and only records pl as the delete target.
            DropdownMenuItem(
                text = { deleteText() },
                onClick = {
                    menuFor.value = null
                    deleteTarget.value = pl
                },
            )
        }
    }
}

/**
 * These small helpers resolve the string resources for the row's icon descriptions and menu
 * labels.
 */
@Composable
private fun playIcon(tint: Color) =
    Icon(Icons.Filled.PlayCircle, contentDescription = stringResource(R.string.play_icon), tint = tint)

@Composable
private fun menuIcon() = Icon(Icons.Default.MoreVert, contentDescription = stringResource(R.string.menu_icon))

@Composable
private fun renameText() = Text(stringResource(R.string.rename_text))

@Composable
private fun deleteText() = Text(stringResource(R.string.delete_text))
