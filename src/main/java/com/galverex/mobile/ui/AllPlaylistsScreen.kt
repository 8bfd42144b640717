/*
 * Shows playlists gathered from every display, with dialogs to create, rename, delete and send a
 * playlist to displays. An AllPlaylistsViewModel built over an ApiClient loads the entries in the
 * order saved in ListOrderStore under "all_playlists". It reloads whenever refreshKey changes and
 * refreshes device state every 15 seconds. Each dialog's state lives here as a MutableState holder
 * that is also handed to the list body and button helpers, and each dialog shows while its holder
 * is set. After a create or delete, the current entry order is written back through persistOrder.
 */
package com.galverex.mobile.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.network.PlaylistSummaryDto
import com.galverex.mobile.prefs.ListOrderStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Delay between device refreshes in the polling loop below: 15 000 ms, or 15 seconds.
 */
const val PLAYING_REFRESH_MS = 15_000L

/**
 * Lists playlists from all displays. When [embedded] is false the list is shown inside a
 * Scaffold with its own top bar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AllPlaylistsScreen(
    embedded: Boolean = false,
    refreshKey: Int = 0,
    createTrigger: Int = 0,
    onBack: () -> Unit = {},
    onOpenPlaylist: (DeviceDto?, PlaylistSummaryDto) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so recompositions reuse one client. The ViewModel factory only uses it when the
    // ViewModel is first created, because viewModel() returns the existing instance afterwards.
    val api = remember { ApiClient.create() }
    val vm: AllPlaylistsViewModel = viewModel(factory = AllPlaylistsViewModel.factory(api))
    // Kept as a holder as well as a delegated var because CreateIconButton takes the holder
    // itself, while the dialog code below reads and writes showCreate.
    val showCreateState = remember { mutableStateOf(false) }
    var showCreate by showCreateState
    var newName by remember { mutableStateOf("") }
    val renameTargetState = remember { mutableStateOf<AggregatedPlaylistEntry?>(null) }
    var renameTarget by renameTargetState
    val renameNameState = remember { mutableStateOf("") }
    var renameName by renameNameState
    val deleteTargetState = remember { mutableStateOf<AggregatedPlaylistEntry?>(null) }
    var deleteTarget by deleteTargetState
    // The row whose ⋮ menu is open.
    val listTarget = remember { mutableStateOf<AggregatedPlaylistEntry?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    val sendTargetState = remember { mutableStateOf<AggregatedPlaylistEntry?>(null) }
    var sendTarget by sendTargetState

    // Runs on first composition and again each time refreshKey changes, always passing in the
    // stored order so the saved row order is reapplied.
    LaunchedEffect(refreshKey) { vm.load(ListOrderStore.loadOrder(context, "all_playlists")) }

    // Periodically refresh which displays are playing what
    LaunchedEffect(Unit) {
        // The first refresh comes 15 s after entry, not at once. The loop stops only when the
        // effect leaves composition, which cancels the suspended delay.
        while (true) {
            delay(PLAYING_REFRESH_MS)
            vm.refreshDevices()
        }
    }

    LaunchedEffect(createTrigger) {
        // The default of 0 does not open the dialog on first composition. Each new positive value
        // reopens it with an empty name.
        if (createTrigger > 0) {
            newName = ""
            showCreate = true
        }
    }

    // The rows' Rename item seeds the field with the current name, so editing starts from it.
    val listContent: @Composable () -> Unit = {
        AllPlaylistsListBody(vm, scope, context, onOpenPlaylist,
            sendTargetState, listTarget, renameTargetState, renameNameState,
            deleteTargetState,
        )()
    }

    val content: @Composable () -> Unit = {
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) { listContent() }
            // Send results set notice. FlashNotice clears it after 4000 ms and always shows it in
            // the non-error style.
            FlashNotice(notice, false, { notice = null }, Modifier.align(Alignment.BottomCenter), 4000L)
        }
    }

    // The embedded form has no top bar, so the create button is absent there. The dialog can then
    // open only through createTrigger.
    if (embedded) {
        content()
    } else {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("All Playlists") },
                    navigationIcon = { BackIconButton(onBack) },
                    actions = { with(CreateIconButton(showCreateState)) { invoke() } },
                    colors = galverexTopBarColors(),
                )
            },
        ) { inner ->
            Box(Modifier.padding(inner).fillMaxSize()) { content() }
        }
    }

    if (showCreate) {
        AlertDialog(
            onDismissRequest = { if (!vm.creating) showCreate = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (newName.isNotBlank()) {
                            // The callback receives the created entry. It closes and clears the
                            // dialog, saves the order of vm.entries as read at that moment, and
                            // then opens the new playlist on its device.
                            vm.createPlaylist(newName) { created ->
                                showCreate = false
                                newName = ""
                                persistOrder(scope, context, vm.entries.map { it.playlist.id })
                                onOpenPlaylist(created.device, created.playlist)
                            }
                        }
                    },
                    enabled = !vm.creating && newName.isNotBlank(),
                ) { with(CreateButtonLabel(vm)) { invoke() } }
            },
            dismissButton = { TextButton(onClick = { showCreate = false }, enabled = !vm.creating) { Text("Cancel") } },
            title = { Text("New playlist") },
            text = {
                OutlinedTextField(
                    value = newName,
                    onValueChange = { newName = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Playlist name") },
                    singleLine = true,
                )
            },
        )
    }

    // The rename dialog is shown while renameTarget is non-null. The confirm button gets both
    // holders so it can read the typed name and clear the target.
    renameTarget?.let { entry ->
        AlertDialog(
            onDismissRequest = { renameTarget = null },
            confirmButton = { RenameConfirmButton(vm, entry, renameNameState, renameTargetState)() },
            dismissButton = { TextButton(onClick = { renameTarget = null }) { Text("Cancel") } },
            title = { Text("Rename playlist") },
            text = {
                OutlinedTextField(
                    value = renameName,
                    onValueChange = { renameName = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Playlist name") },
                    singleLine = true,
                )
            },
        )
    }

    deleteTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        vm.deletePlaylist(target.device, target.playlist.id) {
                            // The delete dialog closes only inside the ViewModel's callback. The
                            // order saved next is read from vm.entries when the callback runs.
                            deleteTarget = null
                            persistOrder(scope, context, vm.entries.map { it.playlist.id })
                        }
                    },
                ) { Text("Delete", color = Color(0xFFFF453A)) }
            },
            dismissButton = { TextButton(onClick = { deleteTarget = null }) { Text("Cancel") } },
            title = { Text("Delete playlist?") },
            text = {
                Text(
                    "Delete \"${target.playlist.name}\" and all media saved only in this playlist?",
                )
            },
        )
    }

    // Only devices that pass sendableDisplays are offered. On completion, the ViewModel's message
    // becomes the notice and the dialog closes.
    sendTarget?.let { entry ->
        SendToDisplaysDialog(
            entry.playlist.id, entry.playlist.name, sendableDisplays(vm.allDevices), vm.sending,
            { devices -> vm.playOnDisplays(entry.playlist, devices) { notice = it; sendTarget = null } },
            { sendTarget = null },
        )
    }
}

/**
 * Launched in the screen's composition scope, so saving does not block the click handler and is
 * cancelled if the screen leaves composition. It uses the same "all_playlists" key that the load
 * call reads.
 */
internal fun persistOrder(
    scope: CoroutineScope,
    context: Context,
    ids: List<String>,
) {
    scope.launch { ListOrderStore.saveOrder(context, "all_playlists", ids) }
}

/**
 * A short notice at the bottom of the screen (e.g. the result of a send) that hides itself after
 * [durationMs] by calling [onDismiss]. Nothing shows while [message] is null.
 */
@Composable
fun FlashNotice(
    message: String?,
    isError: Boolean,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    durationMs: Long = 4000L,
) {
    // Returning before LaunchedEffect means a message that turns null removes the effect from
    // composition, which cancels any pending countdown.
    if (message == null) return
    // Keyed on the message, so a new notice restarts the countdown.
    LaunchedEffect(message) {
        delay(durationMs)
        // With the default of 4000, onDismiss runs 4 s after the message appears, unless the
        // message changes first and restarts the wait.
        onDismiss()
    }
    Surface(
        modifier = modifier.padding(16.dp),
        shape = MaterialTheme.shapes.medium,
        color = if (isError) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.inverseSurface,
        contentColor = if (isError) MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.inverseOnSurface,
    ) {
        // Error notices use the error container colours. Other notices use the inverse surface,
        // which contrasts with the screen behind them.
        Text(message, modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp))
    }
}
