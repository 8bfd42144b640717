/*
 * Shows one device's playlists in a scaffold whose top bar has back and add actions, passes list
 * rendering to PlaylistListContent, and owns the dialogs for creating, renaming, deleting and
 * playing a playlist. A view model holds the list, the busy flags and the customer displays. The
 * screen loads it once per reloadKey and then polls it every 4 s, each time passing the order
 * saved in ListOrderStore under a per-device key. Each dialog opens while its remembered target or
 * flag is set, and the view-model action clears that state in its completion callback.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.network.PlaylistSummaryDto
import com.galverex.mobile.prefs.ListOrderStore
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun PlaylistListScreen(
    device: DeviceDto,
    reloadKey: Int = 0,
    onBack: () -> Unit,
    onOpenPlaylist: (PlaylistSummaryDto) -> Unit,
) {
    val context = LocalContext.current
    // The client is remembered, so recompositions reuse one instance instead of building a new one
    // each time.
    val api = remember { ApiClient.create() }
    val scope = rememberCoroutineScope()
    // The key joins device id and reloadKey, for example "d1-2", so a new reloadKey yields a fresh
    // view model. That also restarts the polling effect below, because that effect is keyed on vm.
    val vm: PlaylistListViewModel = viewModel(
        key = device.id + "-" + reloadKey,
        factory = PlaylistListViewModel.listFactory(api, device),
    )
    // Each device keeps its own saved order, for example "playlists_d1" for device id "d1".
    val orderKey = "playlists_" + device.id
    var showCreate by remember { mutableStateOf(false) }
    var newName by remember { mutableStateOf("") }
    // A non-null value opens the rename dialog. renameName is seeded from the target's name when
    // the content reports the target.
    var renameTarget by remember { mutableStateOf<PlaylistSummaryDto?>(null) }
    var renameName by remember { mutableStateOf("") }
    var deleteTarget by remember { mutableStateOf<PlaylistSummaryDto?>(null) }
    // A non-null value opens the play dialog. That dialog shows a placeholder until the view model
    // has a display list.
    var playConfirmTarget by remember { mutableStateOf<PlaylistSummaryDto?>(null) }

    // Runs on first composition and again whenever reloadKey changes, handing load the stored id
    // order so it can arrange the list.
    LaunchedEffect(reloadKey) {
        vm.load(ListOrderStore.loadOrder(context, orderKey))
    }
    // Poll the playlist list in the background while this device is shown.
    LaunchedEffect(device.id, vm) {
        // The first poll waits 4 s so it does not overlap the initial load. The loop ends when the
        // screen leaves composition or device.id or the view model changes, and each tick re-reads
        // the saved order so a newer reorder is applied.
        delay(4000)
        while (true) {
            vm.refreshQuietly(ListOrderStore.loadOrder(context, orderKey))
            delay(4000)
        }
    }

    // Saves the current playlist ids in view-model order. The save runs in a coroutine from the
    // composition scope, so callers return at once, and it reads vm.playlists when that coroutine
    // runs.
    fun persistOrder() {
        scope.launch {
            ListOrderStore.saveOrder(context, orderKey, vm.playlists.map { it.id })
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(device.name) },
                navigationIcon = { TextButton(onClick = onBack) { Text(T.S.back) } },
                actions = {
                    TextButton(onClick = { showCreate = true }) { Text(T.S.addPlaylist) }
                },
                colors = galverexTopBarColors(),
            )
        },
    ) { padding ->
        PlaylistListContent(
            vm = vm,
            padding = padding,
            scope = scope,
            context = context,
            orderKey = orderKey,
            onOpenPlaylist = onOpenPlaylist,
            persistOrder = ::persistOrder,
            onRenameTarget = { target: PlaylistSummaryDto ->
                renameTarget = target
                renameName = target.name
            },
            onDeleteTarget = { deleteTarget = it },
            onPlayConfirmTarget = { playConfirmTarget = it },
        )
    }

    if (showCreate) {
        // While a create is in flight, outside taps and the cancel button are ignored, so the
        // dialog stays until the request calls back.
        AlertDialog(
            onDismissRequest = { if (!vm.creating) showCreate = false },
            title = { Text(T.S.addPlaylist) },
            text = {
                OutlinedTextField(
                    value = newName,
                    onValueChange = { newName = it },
                    label = { Text(T.S.playlistName) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (newName.isNotBlank()) {
                            // In the callback, the dialog is closed and the field cleared, so the
                            // next open starts empty. The order is then saved before navigating to
                            // the new playlist.
                            vm.createPlaylist(newName) { created ->
                                showCreate = false
                                newName = ""
                                persistOrder()
                                onOpenPlaylist(created)
                            }
                        }
                    },
                    enabled = !vm.creating && newName.isNotBlank(),
                ) {
                    // The label switches to the in-progress text while vm.creating is true, and
                    // the button stays disabled during that time.
                    Text(if (vm.creating) T.S.creating else T.S.create)
                }
            },
            dismissButton = {
                TextButton(onClick = { showCreate = false }, enabled = !vm.creating) {
                    Text(T.S.cancel)
                }
            },
        )
    }

    // The dialog stays open until renamePlaylist invokes its callback or the user cancels. Saving
    // is disabled while the field is blank.
    renameTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { renameTarget = null },
            title = { Text(T.S.rename) },
            text = {
                OutlinedTextField(
                    value = renameName,
                    onValueChange = { renameName = it },
                    label = { Text(T.S.playlistName) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        vm.renamePlaylist(target.id, renameName) { renameTarget = null }
                    },
                    enabled = renameName.isNotBlank(),
                ) {
                    Text(T.S.save)
                }
            },
            dismissButton = {
                TextButton(onClick = { renameTarget = null }) { Text(T.S.cancel) }
            },
        )
    }

    // The dialog closes only when deletePlaylist invokes its callback or the user cancels or
    // dismisses it.
    deleteTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            title = { Text(T.S.deletePlaylist) },
            text = { Text("Delete \"${target.name}\" and all media saved only in this playlist?") },
            confirmButton = {
                TextButton(onClick = {
                    vm.deletePlaylist(target.id) { deleteTarget = null }
                }) {
                    Text(T.S.delete)
                }
            },
            dismissButton = {
                TextButton(onClick = { deleteTarget = null }) { Text(T.S.cancel) }
            },
        )
    }

    playConfirmTarget?.let { dto ->
        val displays = vm.customerDisplays
        // Only null counts as not loaded. An empty list is non-null and goes to
        // SendToDisplaysDialog with nothing to pick.
        if (displays == null) {
            // Displays are still loading; show a placeholder dialog until they arrive.
            AlertDialog(
                onDismissRequest = { playConfirmTarget = null },
                title = { Text("Play \"${dto.name}\" on") },
                text = { CircularProgressIndicator() },
                confirmButton = {
                    TextButton(onClick = {}, enabled = false) {
                        Text(T.S.loadingList)
                    }
                },
                dismissButton = {
                    TextButton(onClick = { playConfirmTarget = null }) { Text(T.S.cancel) }
                },
            )
        } else {
            // Displays pass through sendableDisplays before they are offered. vm.sending drives
            // the dialog's busy state, and the target is cleared once playOnDisplays calls back.
            SendToDisplaysDialog(
                playlistId = dto.id,
                playlistName = dto.name,
                displays = sendableDisplays(displays),
                sending = vm.sending,
                onSend = { picked ->
                    vm.playOnDisplays(dto, picked) { playConfirmTarget = null }
                },
                onDismiss = { playConfirmTarget = null },
            )
        }
    }
}
