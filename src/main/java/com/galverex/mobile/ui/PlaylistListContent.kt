package com.galverex.mobile.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.galverex.mobile.network.PlaylistSummaryDto
import com.galverex.mobile.prefs.ListOrderStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Body of a display's playlist list: the error (with Retry, which reloads in the saved order) and
 * the send result above, a spinner on the first load, a hint when there is nothing, else the
 * playlist cards. A card is moved by a long press and a drag; each move is saved through
 * [persistOrder]. Play, rename and delete only hand the playlist to the caller's dialogs.
 */
@Composable
internal fun PlaylistListContent(
    vm: PlaylistListViewModel,
    padding: PaddingValues,
    scope: CoroutineScope,
    context: Context,
    orderKey: String,
    onOpenPlaylist: (PlaylistSummaryDto) -> Unit,
    persistOrder: () -> Unit,
    onRenameTarget: (PlaylistSummaryDto) -> Unit,
    onDeleteTarget: (PlaylistSummaryDto) -> Unit,
    onPlayConfirmTarget: (PlaylistSummaryDto) -> Unit,
) {
    // One menu target for all cards, so opening a card's menu closes any other.
    val menuFor = remember { mutableStateOf<PlaylistSummaryDto?>(null) }
    Column(Modifier.fillMaxSize().padding(padding)) {
        vm.error?.let { error ->
            Text(error, modifier = Modifier.padding(12.dp), color = MaterialTheme.colorScheme.error)
            TextButton(
                onClick = { scope.launch { vm.load(ListOrderStore.loadOrder(context, orderKey)) } },
                modifier = Modifier.padding(horizontal = 4.dp),
            ) { Text("Retry") }
        }
        vm.message?.let { Text(it, modifier = Modifier.padding(12.dp)) }
        when {
            vm.loading && vm.playlists.isEmpty() ->
                Column(
                    modifier = Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) { CircularProgressIndicator() }
            vm.playlists.isEmpty() ->
                Column(
                    modifier = Modifier.fillMaxSize().padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Text("No playlists yet", style = MaterialTheme.typography.titleMedium)
                    Text("Tap ${T.S.addPlaylist} to create a playlist.", modifier = Modifier.padding(top = 8.dp))
                }
            else ->
                ReorderableLazyColumn(
                    items = vm.playlists,
                    onMove = { from, to ->
                        vm.movePlaylist(from, to)
                        persistOrder()
                    },
                    key = { it.id },
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) { pl, dragHandle, _ ->
                    // Green play icon while the playlist is playing, grey otherwise
                    val tint = if (pl.isPlaying) Color(0xFF43A047) else Color(0xFF9E9E9E)
                    Card(Modifier.fillMaxWidth().then(dragHandle)) {
                        PlaylistCardContent(
                            vm, pl, onOpenPlaylist, onPlayConfirmTarget, tint, menuFor, onRenameTarget,
                            onDeleteTarget,
                        )
                    }
                }
        }
    }
}
