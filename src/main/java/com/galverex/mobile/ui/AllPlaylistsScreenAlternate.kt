/*
 * Shows one list of playlists gathered from several displays, where each entry pairs a playlist
 * with the device that holds it, and lets the user reorder, create, rename, delete, open and play
 * them. The order is saved with ListOrderStore under the key "all_playlists". It is read back and
 * handed to model.load whenever loadKey changes, and it is written again after every reorder,
 * create and delete. Each dialog is driven by a remembered local variable: a non-null target, or a
 * true showCreate, makes the dialog appear on the next composition, and resetting it makes the
 * dialog go away. The same list body is either placed inside a Scaffold with its own top bar or,
 * when embedded, shown bare so the host supplies the surrounding screen.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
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
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.network.PlaylistSummaryDto
import com.galverex.mobile.network.GalveRexApi
import com.galverex.mobile.prefs.ListOrderStore
import kotlinx.coroutines.launch

/**
 * Each change to loadKey forces a reload, and each change of createTrigger to a positive value
 * opens the create dialog. onBack is only reachable in the non-embedded layout.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AllPlaylistsScreen(
    embedded: Boolean = false,
    loadKey: Int = 0,
    createTrigger: Int = 0,
    onBack: () -> Unit = {},
    onOpenPlaylist: (DeviceDto, PlaylistSummaryDto) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one API client across recompositions. The factory is only consulted when
    // viewModel has no existing instance for this owner.
    val api: GalveRexApi = remember { ApiClient.create() }
    val model: AllPlaylistsViewModel = viewModel(factory = AllPlaylistsViewModel.factory(api))
    var showCreate by remember { mutableStateOf(false) }
    var newName by remember { mutableStateOf("") }
    // These three targets hold the entry a dialog acts on. Capturing the whole entry keeps the
    // dialog tied to that playlist and device even if the list changes underneath it.
    var renameTarget by remember { mutableStateOf<AggregatedPlaylistEntry?>(null) }
    var renameName by remember { mutableStateOf("") }
    var deleteTarget by remember { mutableStateOf<AggregatedPlaylistEntry?>(null) }
    var playConfirmTarget by remember { mutableStateOf<AggregatedPlaylistEntry?>(null) }

    // This runs on first composition and again on every new loadKey. The saved id order is fetched
    // before load so the model receives it together with the request.
    LaunchedEffect(loadKey) {
        val order = ListOrderStore.loadOrder(context, "all_playlists")
        model.load(order)
    }
    // The effect is keyed on the counter, so each increment from the host, for example 1 then 2,
    // reopens the dialog with a cleared name. The initial 0 is skipped, so nothing opens on first
    // display.
    LaunchedEffect(createTrigger) {
        if (createTrigger > 0) {
            newName = ""
            showCreate = true
        }
    }

    // Every call launches its own save on the composition's scope, so the click handlers never
    // wait on storage.
    fun persistOrder(ids: List<String>) {
        scope.launch {
            ListOrderStore.saveOrder(context, "all_playlists", ids)
        }
    }

    // This is a lambda so the identical list can be dropped into either layout below. The spinner
    // appears only while loading with no entries, so a reload keeps the current rows visible
    // instead of blanking them.
    val listContent: @Composable () -> Unit = {
        if (model.loading && model.entries.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                androidx.compose.material3.CircularProgressIndicator()
            }
        } else if (model.entries.isEmpty()) {
            Text(
                "No playlists yet. Use New to create one, or manage playlists from the display.",
                modifier = Modifier.padding(16.dp),
            )
        } else {
            // Rows are keyed by playlist id so they keep their identity while dragged. After
            // model.move, the ids are read from model.entries, so the order that gets saved is the
            // one the model now holds.
            GalveRexDragList(
                items = model.entries,
                keyOf = { it.playlist.id },
                onReorder = { from, to ->
                    model.move(from, to)
                    persistOrder(model.entries.map { it.playlist.id })
                },
                modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                contentPadding = PaddingValues(bottom = 16.dp),
            ) { entry, handle ->
                ListItem(
                    headlineContent = { Text(entry.playlist.name) },
                    supportingContent = {
                        Text(
                            "${entry.playlist.asset_count} assets on ${entry.device.name}",
                        )
                    },
                    leadingContent = handle,
                    trailingContent = {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Play is disabled while the entry's device is busy. It only opens a
                            // confirmation; nothing is sent until that dialog is confirmed.
                            Button(
                                enabled = !entry.device.busy,
                                onClick = { playConfirmTarget = entry },
                            ) {
                                // The label switches to "OTA…" for devices flagged
                                // oneTimeActivation.
                                Text(if (entry.device.oneTimeActivation) "OTA…" else "Play")
                            }
                            Button(onClick = { onOpenPlaylist(entry.device, entry.playlist) }) {
                                Text("Open")
                            }
                            // The field is prefilled with the current name, so Save without edits
                            // sends the same name.
                            Button(
                                onClick = {
                                    renameTarget = entry
                                    renameName = entry.playlist.name
                                },
                            ) { Text("Rename") }
                            Button(onClick = { deleteTarget = entry }) { Text("Delete") }
                        }
                    },
                )
                HorizontalDivider()
            }
        }
    }

    // The embedded path has no New button, so there creation can only start through createTrigger.
    if (embedded) {
        listContent()
    } else {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("All playlists") },
                    navigationIcon = {
                        Button(onClick = onBack) { Text("Back") }
                    },
                    actions = {
                        Button(onClick = { showCreate = true }) { Text("New") }
                    },
                    colors = galverexTopBarColors(),
                )
            },
        ) { padding ->
            Column(modifier = Modifier.padding(padding).fillMaxSize()) {
                listContent()
            }
        }
    }

    // Tapping outside the dialog is ignored while model.creating is true, so the dialog stays
    // until the request settles.
    if (showCreate) {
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
                    onClick = {
                        if (newName.isNotBlank()) {
                            // The name is passed as typed, without the trim that rename applies.
                            // In the callback, the order is saved after the model has the new
                            // entry, so its position is stored, and then the new playlist is
                            // opened.
                            model.createPlaylist(newName) { created ->
                                showCreate = false
                                newName = ""
                                persistOrder(model.entries.map { it.playlist.id })
                                onOpenPlaylist(created.device, created.playlist)
                            }
                        }
                    },
                    enabled = !model.creating && newName.isNotBlank(),
                ) { Text(if (model.creating) "Creating…" else "Create") }
            },
            dismissButton = {
                TextButton(onClick = { showCreate = false }, enabled = !model.creating) { Text("Cancel") }
            },
        )
    }

    // Save trims the name first. A name of only spaces does nothing and leaves the dialog open,
    // and the dialog closes only when the model runs the callback.
    renameTarget?.let { entry ->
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
                    onClick = {
                        val name = renameName.trim()
                        if (name.isNotBlank()) {
                            // The rename is addressed by device and playlist id, so two playlists
                            // with the same name on different displays stay distinct.
                            model.renamePlaylist(entry.device, entry.playlist.id, name) {
                                renameTarget = null
                            }
                        }
                    },
                ) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { renameTarget = null }) { Text("Cancel") } },
        )
    }

    // This asks for confirmation because the message warns that media kept only in this playlist
    // goes too.
    deleteTarget?.let { entry ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            title = { Text("Delete playlist") },
            text = {
                Text("Delete \"${entry.playlist.name}\" and all media saved only in this playlist?")
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        model.deletePlaylist(entry.device, entry.playlist.id) {
                            // The target is cleared and the order is re-saved from the updated
                            // entries, so the removed id drops out of the stored list.
                            deleteTarget = null
                            persistOrder(model.entries.map { it.playlist.id })
                        }
                    },
                ) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { deleteTarget = null }) { Text("Cancel") } },
        )
    }

    playConfirmTarget?.let { entry ->
        val targetDevice = entry.device
        // Without a display of its own, the user first picks one to play on.
        if (targetDevice == null) {
            // The picker offers every device known to the model except those flagged
            // oneTimeActivation. Choosing one plays the playlist there and closes the dialog
            // through the callback.
            DisplayPickerDialog(
                "Play \"${entry.playlist.name}\" on",
                model.devices.filter { !it.oneTimeActivation },
                { device ->
                    model.playPlaylist(device, entry.playlist.id) { playConfirmTarget = null }
                },
                { playConfirmTarget = null },
            )
        } else {
            // This confirm path always sends the playlist to the entry's own device.
            AlertDialog(
                onDismissRequest = { playConfirmTarget = null },
                title = { Text("Play playlist") },
                text = { Text("Send \"${entry.playlist.name}\" to ${targetDevice.name} now?") },
                confirmButton = {
                    TextButton(
                        onClick = {
                            model.playPlaylist(targetDevice, entry.playlist.id) { playConfirmTarget = null }
                        },
                    ) { Text("Send") }
                },
                dismissButton = { TextButton(onClick = { playConfirmTarget = null }) { Text("Cancel") } },
            )
        }
    }
}
