/*
 * Small setters that each assign one value into a MutableState owned by the calling screen,
 * grouped by screen, plus one getter that reads the rename name back. None keeps state of its own:
 * the caller creates and remembers the holder, and the assignment is what makes Compose recompose
 * its readers. The nullable setters accept null, which leaves the holder empty.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.network.PlaylistSummaryDto

// ─── state setters used by AllPlaylistsScreen ──────────────────────────────
private fun setAllPlaylistsQuery(state: MutableState<String>, s: String) { state.value = s }

/**
 * Assigning to a MutableState value recomposes every reader of that state. Equal values may not
 * trigger it.
 */
internal fun setDeleteTarget(state: MutableState<AggregatedPlaylistEntry?>, entry: AggregatedPlaylistEntry) {
    state.value = entry
}

/**
 * Stores the text exactly as given, with no trimming or length limit; renameNameOf reads the same
 * holder back.
 */
internal fun setRenameName(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * A null entry closes the rename dialog.
 */
internal fun setRenameTarget(state: MutableState<AggregatedPlaylistEntry?>, entry: AggregatedPlaylistEntry?) {
    state.value = entry
}

/**
 * Null empties the holder, and a non-null entry replaces whatever was held, so the holder never
 * has more than one entry.
 */
internal fun setMenuFor(state: MutableState<AggregatedPlaylistEntry?>, entry: AggregatedPlaylistEntry?) {
    state.value = entry
}

internal fun setAllPlaylistsPreview(state: MutableState<AggregatedPlaylistEntry?>, entry: AggregatedPlaylistEntry?) {
    state.value = entry
}

internal fun setShowCreate(state: MutableState<Boolean>, show: Boolean) { state.value = show }

/** The name typed in the rename dialog. */
internal fun renameNameOf(state: MutableState<String>): String = state.value

// ─── state setters used by PlaylistListScreen ──────────────────────────────
private fun setPlaylistListQuery(state: MutableState<String>, s: String) { state.value = s }

/**
 * As with the others in this group, passing null clears the stored summary rather than being
 * ignored.
 */
internal fun setPlaylistListChoice(state: MutableState<PlaylistSummaryDto?>, dto: PlaylistSummaryDto?) {
    state.value = dto
}

internal fun setPlaylistListFilter(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setPlaylistListSelected(state: MutableState<PlaylistSummaryDto?>, dto: PlaylistSummaryDto?) {
    state.value = dto
}

internal fun setPlaylistListPending(state: MutableState<PlaylistSummaryDto?>, dto: PlaylistSummaryDto?) {
    state.value = dto
}

internal fun setPlaylistListPreview(state: MutableState<PlaylistSummaryDto?>, dto: PlaylistSummaryDto?) {
    state.value = dto
}

/**
 * Replaces the whole list in one assignment, so readers get the new list object rather than an
 * edit of the old one.
 */
internal fun setEditorDevices(state: MutableState<List<DeviceDto>>, list: List<DeviceDto>) {
    state.value = list
}

internal fun setEditorName(state: MutableState<String>, s: String) { state.value = s }

internal fun setEditorMedia(state: MutableState<PlaylistMediaEntry?>, entry: PlaylistMediaEntry?) {
    state.value = entry
}

internal fun setEditorSelected(state: MutableState<PlaylistMediaEntry?>, entry: PlaylistMediaEntry?) {
    state.value = entry
}

/**
 * Sets the title exactly as passed; nothing here checks that it is non-blank.
 */
internal fun setEditorTitle(state: MutableState<String>, s: String) { state.value = s }
