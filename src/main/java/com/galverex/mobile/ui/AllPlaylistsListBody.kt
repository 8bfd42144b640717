/*
 * Renders the body of the all-playlists screen from the view model's state: an optional error
 * text, then a spinner, an empty-state message, or a draggable list of entries. The class keeps no
 * state of its own. The dialog and menu targets are MutableState holders passed in from outside
 * and handed unchanged to each PlaylistListItem, so the outside owner shares them with the rows. A
 * drag in ReorderableLazyColumn calls onMove, which calls vm.moveEntry, and the value that
 * moveEntry gives its callback goes to persistOrder.
 */
package com.galverex.mobile.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.dp
import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.network.PlaylistSummaryDto
import kotlinx.coroutines.CoroutineScope

/** List content: loading/empty states or the reorderable column. */
internal class AllPlaylistsListBody(
    private val vm: AllPlaylistsViewModel,
    private val scope: CoroutineScope,
    private val context: Context,
    private val onOpenPlaylist: (DeviceDto?, PlaylistSummaryDto) -> Unit,
    private val playConfirmTarget: MutableState<AggregatedPlaylistEntry?>,
    private val menuFor: MutableState<AggregatedPlaylistEntry?>,
    private val renameTarget: MutableState<AggregatedPlaylistEntry?>,
    private val renameName: MutableState<String>,
    private val deleteTarget: MutableState<AggregatedPlaylistEntry?>,
) {
    @Composable
    operator fun invoke() {
        // Copied to a local so the null check can smart-cast it to String; the error shows above
        // whichever branch of the when below is chosen, not in place of it.
        val error = vm.error
        if (error != null) {
            Text(
                text = error,
                modifier = Modifier.padding(12.dp),
                color = MaterialTheme.colorScheme.error,
            )
        }
        when {
            // The spinner shows only while loading with no entries yet; a reload that starts with
            // entries present keeps the list on screen.
            vm.loading && vm.entries.isEmpty() ->
                Column(
                    modifier = Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) { CircularProgressIndicator() }
            // Reached when entries is empty and loading is false.
            vm.entries.isEmpty() ->
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Text("No playlists yet", style = MaterialTheme.typography.titleMedium)
                    Text("Tap + to create a playlist.", modifier = Modifier.padding(top = 8.dp))
                }
            else -> {
                // The callback is rebuilt only when the view model, scope or context changes.
                val entries = vm.entries
                // Persist the new order after each move.
                val onMove = remember(vm, scope, context) {
                    { from: Int, to: Int -> vm.moveEntry(from, to) { persistOrder(scope, context, it) } }
                }
                // Rows are keyed by playlist id; the lambda captures nothing, so remember needs no
                // keys.
                val keyOf = remember { { entry: AggregatedPlaylistEntry -> entry.playlist.id } }
                // Each row's index comes from entries.indexOf(entry), a linear search by equality,
                // so equal entries would all get the first match's index; the third slot argument
                // is ignored.
                ReorderableLazyColumn(
                    items = entries,
                    onMove = onMove,
                    key = keyOf,
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) { entry, dragHandle, _ ->
                    PlaylistListItem(
                        onOpenPlaylist = onOpenPlaylist,
                        playConfirmTarget = playConfirmTarget,
                        menuFor = menuFor,
                        renameTarget = renameTarget,
                        renameName = renameName,
                        deleteTarget = deleteTarget,
                    )(this, entries.indexOf(entry), entry, dragHandle)
                }
            }
        }
    }
}
