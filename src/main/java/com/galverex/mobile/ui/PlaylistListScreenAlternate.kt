/*
 * Shows one device's playlists as a list. The list is backed by a PlaylistListViewModel that is
 * scoped per device and per instanceId. On entry it loads with the playlist order saved in
 * ListOrderStore. After that it polls every 4 seconds, and the user can also reload with
 * pull-to-refresh or Retry; every path passes the same saved order. A `when` shows the loading
 * spinner first, then the error panel, then the list. Row buttons only set state fields, and each
 * field drives one of four dialogs (create, rename, delete, play) that calls the model and clears
 * its own state in the model's callback.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.network.PlaylistSummaryDto
import com.galverex.mobile.prefs.ListOrderStore
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * instanceId feeds both the ViewModel key and the initial-load effect key, so passing a new value
 * creates a fresh model and triggers a new load. onOpenPlaylist is called from a row tap and after
 * a playlist is created.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlaylistListScreen(
    device: DeviceDto,
    instanceId: Int = 0,
    onBack: () -> Unit,
    onOpenPlaylist: (PlaylistSummaryDto) -> Unit,
) {
    // Remembered so recomposition does not build a new client. It is only used by the factory when
    // no model exists yet under the key below.
    val api = remember { ApiClient.create() }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Derived from the device id, for example id 7 gives "playlists_7". Load, refresh and save all
    // use this same key, so every instance for one device shares a single stored order.
    val orderPrefKey = "playlists_${device.id}"
    // The key combines device id and instanceId, for example "7-0". Instance 1 of the same device
    // gets "7-1" and therefore a separate model. The factory is only consulted when the owner's
    // store has no model under that key.
    val model: PlaylistListViewModel = viewModel(
        key = "${device.id}-$instanceId",
        factory = PlaylistListViewModel.listFactory(api, device),
    )
    var showCreate by remember { mutableStateOf(false) }
    var newName by remember { mutableStateOf("") }
    // Each nullable target holds the playlist whose dialog is open; setting it back to null closes
    // that dialog.
    var deleteTarget by remember { mutableStateOf<PlaylistSummaryDto?>(null) }
    var renameTarget by remember { mutableStateOf<PlaylistSummaryDto?>(null) }
    var renameName by remember { mutableStateOf("") }
    var playConfirmTarget by remember { mutableStateOf<PlaylistSummaryDto?>(null) }
    // Reruns only when instanceId changes. The list of ids read from ListOrderStore is handed to
    // the model as the preferred order.
    LaunchedEffect(instanceId) {
        model.load(ListOrderStore.loadOrder(context, orderPrefKey))
    }
    // Poll for changes every 4 seconds while this device is shown.
    LaunchedEffect(device.id, model) {
        // This loop is cancelled when the screen leaves composition or device.id or the model
        // changes. The delay comes first, so the first quiet refresh lands 4 seconds after the
        // initial load instead of doubling it.
        while (true) {
            delay(4_000)
            // The stored order is read again on every tick, so an order saved by persistOrder in
            // the meantime is passed on the next call.
            model.refreshQuietly(ListOrderStore.loadOrder(context, orderPrefKey))
        }
    }

    // Saves the current playlist order for this device.
    fun persistOrder() {
        // The ids are read from model.playlists when the coroutine runs, not when persistOrder is
        // called.
        scope.launch {
            ListOrderStore.saveOrder(context, orderPrefKey, model.playlists.map { it.id })
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        DeviceTopBarSubtitle(device.name, device.status)
                        Spacer(Modifier.width(8.dp))
                        Text("Playlists")
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back to devices")
                    }
                },
                actions = {
                    TextButton(onClick = { showCreate = true }) { Text("New playlist") }
                },
                colors = galverexTopBarColors(),
            )
        },
    ) { padding ->
        when {
            // Loading is checked before errorMessage, so an error only shows once loading is
            // false. The list shows only when neither is set.
            model.loading -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            model.errorMessage != null -> Column(Modifier.fillMaxSize().padding(padding).padding(24.dp)) {
                Text("Couldn't load playlists", color = GalverexStatus.Offline, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                // The elvis keeps the argument non-null because errorMessage is read again here
                // rather than smart-cast from the check above.
                Text(model.errorMessage ?: "", style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(8.dp))
                // Retry calls refresh rather than load, with the current stored order.
                Button(onClick = {
                    scope.launch { model.refresh(ListOrderStore.loadOrder(context, orderPrefKey)) }
                }) { Text("Retry") }
            }
            else -> PullToRefreshBox(
                isRefreshing = model.refreshing,
                onRefresh = {
                    scope.launch {
                        // The indicator follows model.refreshing rather than model.loading, so the
                        // list stays on screen while it refreshes.
                        model.refresh(ListOrderStore.loadOrder(context, orderPrefKey))
                    }
                },
                modifier = Modifier.fillMaxSize().padding(padding),
            ) {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rows are keyed by playlist id, so a row keeps its identity when the order
                // changes; ids must be unique because duplicate keys are not allowed. The row
                // colour alternates by position: index 0 gets GalverexListRowA, index 1 gets
                // GalverexListRowB, and so on.
                itemsIndexed(model.playlists, key = { _, p -> p.id }) { index, playlist ->
                    Card(
                        modifier = Modifier.fillMaxWidth().clickable { onOpenPlaylist(playlist) },
                        colors = CardDefaults.cardColors(
                            containerColor = if (index % 2 == 0) GalverexListRowA else GalverexListRowB,
                        ),
                        shape = RoundedCornerShape(GalverexCardCorner),
                    ) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(playlist.name, style = MaterialTheme.typography.titleMedium)
                                Spacer(Modifier.height(8.dp))
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // Both chips have empty onClick handlers, so they only display
                                    // the count and the total video duration.
                                    AssistChip(
                                        onClick = {},
                                        label = { Text(playlistImageCountLabel(playlist.itemCount)) },
                                        leadingIcon = {
                                            Icon(Icons.Default.Image, contentDescription = null, modifier = Modifier.size(14.dp))
                                        },
                                    )
                                    Spacer(Modifier.width(6.dp))
                                    // The label is built from totalVideoDurationSeconds by
                                    // playlistTotalVideoDurationLabel.
                                    AssistChip(
                                        onClick = {},
                                        label = { Text(playlistTotalVideoDurationLabel(playlist.totalVideoDurationSeconds)) },
                                        leadingIcon = {
                                            Icon(Icons.Default.Timer, contentDescription = null, modifier = Modifier.size(14.dp))
                                        },
                                    )
                                }
                            }
                            Row {
                                // Disabled when itemCount is 0. A tap only opens the play
                                // confirmation and does not play anything yet. The test tag embeds
                                // the id, for example "play_playlist_7".
                                PlaylistPlayButton(
                                    enabled = playlist.itemCount > 0,
                                    onClick = { playConfirmTarget = playlist },
                                    modifier = Modifier.testTag("play_playlist_${playlist.id}"),
                                )
                                // Prefills the field with the current name. Because the Rename
                                // button requires a different name, it starts disabled.
                                IconButton(
                                    onClick = {
                                        renameTarget = playlist
                                        renameName = playlist.name
                                    },
                                    modifier = Modifier.testTag("rename_playlist_${playlist.id}"),
                                ) {
                                    Icon(Icons.Default.Edit, contentDescription = "Rename playlist")
                                }
                                // Only marks the playlist for deletion; nothing is deleted until
                                // the dialog is confirmed.
                                IconButton(onClick = { deleteTarget = playlist }) {
                                    Icon(Icons.Default.Delete, contentDescription = "Delete", tint = GalverexStatus.Offline)
                                }
                            }
                        }
                    }
                }
            }
            }
        }
    }

    if (showCreate) {
        // While model.creating is true, outside taps cannot dismiss the dialog and Cancel is
        // disabled.
        AlertDialog(
            onDismissRequest = { if (!model.creating) showCreate = false },
            title = { Text("New playlist") },
            text = {
                OutlinedTextField(
                    value = newName,
                    onValueChange = { newName = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Name") },
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(
                    enabled = newName.isNotBlank() && !model.creating,
                    onClick = {
                        if (newName.isNotBlank()) {
                            // The callback receives the new playlist. It closes the dialog and
                            // clears the name, then saves the order before calling onOpenPlaylist,
                            // so the stored order includes the list as it stands at that point.
                            model.createPlaylist(newName) { playlist ->
                                showCreate = false
                                newName = ""
                                persistOrder()
                                onOpenPlaylist(playlist)
                            }
                        }
                    },
                ) { Text("Create") }
            },
            dismissButton = {
                TextButton(onClick = { showCreate = false }, enabled = !model.creating) { Text("Cancel") }
            },
        )
    }

    // The confirm button needs a name that is not blank, differs from the current name, and no
    // rename in progress. Cancel and outside taps still close the dialog at any time.
    renameTarget?.let { playlist ->
        AlertDialog(
            onDismissRequest = { renameTarget = null },
            title = { Text("Rename playlist") },
            text = {
                OutlinedTextField(
                    value = renameName,
                    onValueChange = { renameName = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Name") },
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(
                    enabled = renameName.isNotBlank() && renameName != playlist.name && !model.renaming,
                    onClick = {
                        model.renamePlaylist(playlist.id, renameName) {
                            // The dialog closes only when the model invokes this callback.
                            renameTarget = null
                        }
                    },
                ) { Text("Rename") }
            },
            dismissButton = {
                TextButton(onClick = { renameTarget = null }) { Text("Cancel") }
            },
        )
    }

    // The text warns that media held only by this playlist is removed with it. The dialog stays
    // open until the model's callback clears deleteTarget.
    deleteTarget?.let { playlist ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            title = { Text("Delete playlist") },
            text = {
                Text(
                    "Delete \"${playlist.name}\" and all media saved only in this playlist?",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    model.deletePlaylist(playlist.id) { deleteTarget = null }
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { deleteTarget = null }) { Text("Cancel") } },
        )
    }

    // Names both the playlist and the target device. The dialog stays open until playPlaylist's
    // callback clears playConfirmTarget.
    playConfirmTarget?.let { playlist ->
        AlertDialog(
            onDismissRequest = { playConfirmTarget = null },
            title = { Text("Play playlist") },
            text = { Text("Send \"${playlist.name}\" to ${device.name}?") },
            confirmButton = {
                TextButton(onClick = {
                    model.playPlaylist(playlist.id) { playConfirmTarget = null }
                }) { Text("Play") }
            },
            dismissButton = { TextButton(onClick = { playConfirmTarget = null }) { Text("Cancel") } },
        )
    }

}
