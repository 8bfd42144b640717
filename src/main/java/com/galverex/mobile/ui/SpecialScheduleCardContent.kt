/*
 * Renders one special schedule as a row of text details beside an overflow button, and turns taps
 * into writes on state the caller owns. The four MutableState parameters are hoisted, so cards
 * given the same holders share them. A tap on the details, or Edit in the menu, puts this entry
 * into editorState and clears creatingState. Delete only records the entry in deleteTargetState,
 * so whatever happens next is up to the code that reads it.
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
import androidx.compose.ui.unit.dp
import com.galverex.mobile.network.SpecialScheduleDto

// Card body for one special schedule: its details plus an overflow menu to edit or delete it.
@Composable
internal fun ColumnScope.SpecialScheduleCardContent(
    entry: SpecialScheduleDto,
    editorState: MutableState<SpecialScheduleDto?>,
    creatingState: MutableState<Boolean>,
    menuForState: MutableState<String?>,
    deleteTargetState: MutableState<SpecialScheduleDto?>,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.0.dp, vertical = 10.0.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1.0f).padding(end = 8.0.dp).clickable {
                editorState.value = entry
                // A false value marks this as editing an existing schedule rather than creating a
                // new one.
                creatingState.value = false
            },
            verticalArrangement = Arrangement.spacedBy(4.0.dp),
        ) {
            Text(entry.name, style = MaterialTheme.typography.titleMedium)
            // Null names fall back to generic labels, so a schedule with neither name reads
            // "Playlist · Display".
            val playlistString = entry.playlistName ?: "Playlist"
            val displayString = entry.deviceName ?: "Display"
            Text(
                "${playlistString} \u00b7 ${displayString}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                entry.formatScheduleWindow(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // A schedule that is playing shows "Playing now" in place of the resume line, so the
            // two never appear together.
            if (entry.isCurrent) {
                Text(
                    "Playing now",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium,
                )
            } else {
                // Both null and blank fallback names, such as "" or "  ", produce no resume line
                // at all.
                val resumeText = if (entry.fallbackPlaylistName.isNullOrBlank()) {
                    null
                } else {
                    "Then resumes ${entry.fallbackPlaylistName}"
                }
                if (resumeText != null) {
                    Text(
                        resumeText,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        Box {
            // The open menu is tracked by schedule id, not by a Boolean, so a shared holder keeps
            // at most one id at a time.
            IconButton(onClick = { menuForState.value = entry.id }) {
                Icon(Icons.Filled.MoreVert, contentDescription = null)
            }
            DropdownMenu(
                expanded = menuForState.value == entry.id,
                onDismissRequest = { menuForState.value = null },
            ) {
                DropdownMenuItem(
                    text = { Text("Edit") },
                    onClick = {
                        menuForState.value = null
                        editorState.value = entry
                        creatingState.value = false
                    },
                )
                // The menu is closed and the entry is only stored as the delete target; no
                // deletion happens in this function.
                DropdownMenuItem(
                    text = { Text("Delete") },
                    onClick = {
                        menuForState.value = null
                        deleteTargetState.value = entry
                    },
                )
            }
        }
    }
}
