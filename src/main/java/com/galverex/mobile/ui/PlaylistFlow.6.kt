package com.galverex.mobile.ui

import android.net.Uri
import android.provider.DocumentsContract
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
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
import kotlinx.coroutines.launch

// Playlist editor: a reorderable media list with save and send actions, plus dialogs for the
// playlist transition, per-item transitions, image durations, picking a display and adding media.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlaylistEditorScreen(
    device: DeviceDto?,
    playlist: PlaylistSummaryDto,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val api: GalveRexApi = remember { ApiClient.create() }
    val scope = rememberCoroutineScope()
    var displays by remember { mutableStateOf<List<DeviceDto>?>(null) }
    // Keying by playlist.id gives each playlist its own view model under the same owner. The
    // factory is only used when no model exists yet for that key.
    val model: PlaylistEditorViewModel = viewModel(
        key = playlist.id,
        factory = PlaylistEditorViewModel.editorFactory(api, device, playlist),
    )
    var showAddMedia by remember { mutableStateOf(false) }
    var showTransition by remember { mutableStateOf(false) }
    // remember keeps only this first value, so the Transition button reloads both drafts from the
    // model before each opening. Edits are then discarded on Cancel.
    var draftTransitionType by remember { mutableStateOf(model.transitionType) }
    var draftTransitionDuration by remember {
        mutableStateOf(model.transitionDurationSeconds)
    }
    var durationTarget by remember { mutableStateOf<PlaylistMediaEntry?>(null) }
    var animateTarget by remember { mutableStateOf<PlaylistMediaEntry?>(null) }
    var draftItemTransitionType by remember { mutableStateOf("none") }
    var draftItemTransitionDuration by remember { mutableStateOf(0.5f) }
    val pickMedia = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris: List<Uri> ->
        if (uris.isNotEmpty()) {
            // An empty list means the picker was cancelled, so nothing is added.
            model.addMediaUris(context, uris)
        }
    }
    val pickFolder = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree(),
    ) { uri: Uri? ->
        if (uri != null) {
            // getTreeDocumentId throws for a URI that is not a tree, which leaves the label null.
            // For an id like "primary:Pictures/Show" this yields "Pictures/Show"; an id with no
            // ':' is kept whole.
            val display = runCatching {
                DocumentsContract.getTreeDocumentId(uri).substringAfter(':')
            }.getOrNull()
            model.addFolderUri(context, uri, display)
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(playlist.name) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    TextButton(
                        onClick = {
                            draftTransitionType = model.transitionType
                            draftTransitionDuration = model.transitionDurationSeconds
                            showTransition = true
                        },
                    ) { Text("Transition") }
                    IconButton(onClick = { showAddMedia = true }) {
                        Icon(Icons.Filled.Add, contentDescription = "Add media")
                    }
                },
            )
        },
        content = { innerPadding ->
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            model.error?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(12.dp),
                )
            }
            model.message?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(12.dp),
                )
            }
            // The spinner only replaces the list when nothing is loaded yet, so a reload with
            // entries present keeps the list on screen.
            if (model.loading && model.mediaEntries.isEmpty()) {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator()
                }
            } else if (model.mediaEntries.isEmpty()) {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("No media in this playlist", style = MaterialTheme.typography.titleMedium)
                    Text("Tap + to add files or a folder", modifier = Modifier.padding(top = 8.dp))
                }
            } else {
                // The list gets a plain copy of the entries, and rows are keyed by localId so they
                // keep their identity while being dragged.
                ReorderableLazyColumn(
                    items = model.mediaEntries.toList(),
                    onMove = model::movedItem,
                    key = { it.localId },
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) { entry, _, dragHandle ->
                    Row(
                        modifier = dragHandle.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(entry.localId.toString(), modifier = Modifier.weight(1f))
                        TextButton(
                            onClick = { durationTarget = entry },
                            enabled = !model.saving,
                        ) { Text("${entry.durationSeconds}s") }
                        // The item dialog always opens at "none" and 0.5 s, not at the entry's
                        // current transition.
                        TextButton(
                            onClick = {
                                draftItemTransitionType = "none"
                                draftItemTransitionDuration = 0.5f
                                animateTarget = entry
                            },
                            enabled = !model.saving,
                        ) { Text("Transition") }
                    }
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Save only appears when there are unsaved changes, and it is disabled during a
                // save or send.
                if (model.dirty) {
                    OutlinedButton(
                        onClick = { model.savePlaylist(context) },
                        enabled = !model.saving && !model.sending,
                        modifier = Modifier.weight(1f),
                    ) { Text(if (model.saving) "Saving…" else "Save") }
                }
                // Send stays disabled while there are unsaved edits, while saving or sending, and
                // until at least one entry has a mediaId. This way the display only receives the
                // saved playlist.
                Button(
                    onClick = {
                        if (device != null) {
                            // With a known device the playlist is sent straight away. Without one,
                            // the displays are fetched first and the picker below takes over.
                            model.sendToDisplay(context, device) {
                                Toast.makeText(context, "Playlist sent to display", Toast.LENGTH_LONG).show()
                            }
                        } else {
                            scope.launch {
                                displays = model.displays()
                            }
                        }
                    },
                    enabled = !model.sending && !model.saving && !model.dirty &&
                        model.mediaEntries.any { it.mediaId != null },
                    modifier = Modifier.weight(1f),
                ) { Text(if (model.sending) "Sending…" else "Send") }
            }
        }
    },
    )
    // The picker shows whenever displays is non-null, including an empty list. Setting it back to
    // null closes it, which is why it is cleared before sending.
    displays?.let { choices ->
        DisplayPickerDialog(
            "Send to which display?",
            choices,
            { picked ->
                displays = null
                model.sendToDisplay(context, picked) {
                    Toast.makeText(context, "Playlist sent to display", Toast.LENGTH_LONG).show()
                }
            },
            { displays = null },
        )
    }
    // While the transition is being saved, outside taps and Cancel cannot close the dialog. Apply
    // closes it at once and starts the save.
    if (showTransition) {
        AlertDialog(
            onDismissRequest = {
                if (!model.savingTransition) {
                    showTransition = false
                }
            },
            title = { Text("Transition") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        "Applies between all files on the display.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    TransitionOptionList(draftTransitionType) { draftTransitionType = it }
                    // The slider is hidden for "none", but the draft duration is kept in case
                    // another type is chosen.
                    if (draftTransitionType != "none") {
                        TransitionDurationSlider(draftTransitionDuration) { draftTransitionDuration = it }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        model.applyTransition(draftTransitionType, draftTransitionDuration)
                        showTransition = false
                    },
                ) { Text("Apply") }
            },
            dismissButton = {
                TextButton(
                    onClick = { showTransition = false },
                    enabled = !model.savingTransition,
                ) { Text("Cancel") }
            },
        )
    }
    // durationTarget holds the entry as it was when tapped, so the dialog re-reads it by localId
    // to show the current duration after each change. If the entry is gone, it falls back to the
    // captured copy.
    durationTarget?.let { target ->
        val live = model.mediaEntries.firstOrNull { it.localId == target.localId } ?: target
        AlertDialog(
            onDismissRequest = { durationTarget = null },
            title = { Text("Image duration") },
            text = {
                ImageDurationRow(live.durationSeconds, true) { model.setImageDuration(live, it) }
            },
            confirmButton = {
                TextButton(onClick = { durationTarget = null }) { Text("Done") }
            },
        )
    }
    animateTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { animateTarget = null },
            title = { Text("Item transition") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    TransitionOptionList(draftItemTransitionType) { draftItemTransitionType = it }
                    // The slider is hidden for "none", but the draft duration is kept for the
                    // Apply call either way.
                    if (draftItemTransitionType != "none") {
                        TransitionDurationSlider(draftItemTransitionDuration) {
                            draftItemTransitionDuration = it
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        model.setItemTransition(target, draftItemTransitionType, draftItemTransitionDuration)
                        animateTarget = null
                    },
                ) { Text("Apply") }
            },
            dismissButton = {
                TextButton(onClick = { animateTarget = null }) { Text("Cancel") }
            },
        )
    }
    // Each choice closes this dialog before the system picker opens, so it is not showing on
    // return.
    if (showAddMedia) {
        AlertDialog(
            onDismissRequest = { showAddMedia = false },
            title = { Text("Add media") },
            text = { Text("Pick single files or a whole folder.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        showAddMedia = false
                        pickMedia.launch(arrayOf("image/*", "video/*"))
                    },
                ) { Text("Choose files") }
            },
            dismissButton = {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // null starts the folder picker without a suggested initial location.
                    TextButton(
                        onClick = {
                            showAddMedia = false
                            pickFolder.launch(null)
                        },
                    ) { Text("Choose folder") }
                    TextButton(onClick = { showAddMedia = false }) { Text("Cancel") }
                }
            },
        )
    }
}
