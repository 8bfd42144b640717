/*
 * Composes the playlist editing screen: a reorderable list of media cards, a bottom bar for saving
 * and sending, and dialogs for the playlist transition, per-item duration and animation, preview,
 * choosing a display and adding media. All playlist data and actions live in a
 * PlaylistEditorViewModel keyed by the playlist id. The screen reads its fields (mediaEntries,
 * dirty, saving, sending, error, message) on each recomposition and calls its methods from click
 * handlers and picker callbacks. Which dialog is open is held in local remembered state, mostly a
 * nullable entry or list where non-null means shown, so closing a dialog means setting it back to
 * null or false. The button enablement makes the user save before sending, and formatPlayLength
 * and mediaOptionSummary build the one-line description under each card.
 */
package com.galverex.mobile.ui

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.AuthSession
import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.network.PlaylistSummaryDto
import kotlinx.coroutines.launch

/**
 * When device is null, the editor is not tied to one display, so sending first asks which display
 * to use. onBack is wired only to the top bar's back icon.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlaylistEditorScreen(
    device: DeviceDto?,
    summary: PlaylistSummaryDto,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // remember keeps recompositions from creating a new client; this instance is handed to the
    // view model factory.
    val api = remember { ApiClient.create() }
    val coroutineScope = rememberCoroutineScope()
    // Non-null means the display picker dialog is open with these choices. It stays null if
    // loading them fails.
    var sendDisplays by remember { mutableStateOf<List<DeviceDto>?>(null) }
    // Keying by summary.id gives each playlist its own view model instance in the owner's store,
    // so opening another playlist does not reuse the previous entries. The factory is only used
    // when that key has no instance yet.
    val viewModel: PlaylistEditorViewModel =
        viewModel(
            key = summary.id,
            factory =
                PlaylistEditorViewModel.editorFactory(
                    api = api,
                    device = device,
                    playlist = summary,
                ),
        )
    var showAddMenu by remember { mutableStateOf(false) }
    var showTransitionDialog by remember { mutableStateOf(false) }
    // The drafts are seeded from the view model only on first composition. The Transition button
    // copies the current values again before opening the dialog, so Cancel discards edits without
    // touching the view model.
    var draftTransitionType by remember { mutableStateOf(viewModel.transitionType) }
    var draftTransitionDuration by remember { mutableStateOf(viewModel.transitionDurationSeconds) }

    // OpenMultipleDocuments returns an empty list when the user cancels, and that case is skipped.
    // The MIME filters come from the Files button in the add dialog.
    val filePicker =
        rememberLauncherForActivityResult(
            ActivityResultContracts.OpenMultipleDocuments(),
        ) { uris ->
            if (uris.isNotEmpty()) {
                viewModel.addMediaUris(context, uris)
            }
        }
    val folderPicker =
        rememberLauncherForActivityResult(
            ActivityResultContracts.OpenDocumentTree(),
        ) { uri: Uri? ->
            if (uri != null) {
                // Keep read access to the chosen folder; failure is ignored.
                runCatching {
                    context.contentResolver.takePersistableUriPermission(
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION,
                    )
                }
                // This runs whether or not persisting the permission succeeded, and is reached
                // only for a non-null tree URI, since a cancelled picker yields null.
                viewModel.addFolderUris(context, uri)
            }
        }
    // Each of these holds the entry a dialog is open for, and null means that dialog is closed.
    // The entry is the one captured when the menu or preview button was tapped.
    var durationTarget by remember { mutableStateOf<PlaylistMediaEntry?>(null) }
    var previewEntry by remember { mutableStateOf<PlaylistMediaEntry?>(null) }
    var animateTarget by remember { mutableStateOf<PlaylistMediaEntry?>(null) }
    // These are the drafts for the per-item Animate dialog. onAnimate overwrites them from the
    // entry each time it opens the dialog.
    var draftItemTransitionType by remember { mutableStateOf("none") }
    var draftItemTransitionDuration by remember { mutableStateOf(0.5f) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(summary.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    TextButton(
                        onClick = {
                            draftTransitionType = viewModel.transitionType
                            draftTransitionDuration = viewModel.transitionDurationSeconds
                            showTransitionDialog = true
                        },
                    ) {
                        Text("Transition", maxLines = 1, softWrap = false)
                    }
                    IconButton(onClick = { showAddMenu = true }) {
                        Icon(Icons.Default.Add, contentDescription = "Add media")
                    }
                },
            )
        },
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize()) {
            // Errors and messages are shown above the list whenever the view model holds them.
            // This screen only ever writes error, through loadDisplayChoices, and never clears
            // either one.
            viewModel.error?.let { err ->
                Text(
                    err,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(12.dp),
                )
            }
            viewModel.message?.let { msg ->
                Text(
                    msg,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(12.dp),
                )
            }

            // The full-screen spinner appears only while loading with an empty list. If entries
            // already exist, the list stays on screen during loading.
            if (viewModel.loading && viewModel.mediaEntries.isEmpty()) {
                Column(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator()
                }
            } else if (viewModel.mediaEntries.isEmpty()) {
                Column(
                    modifier = Modifier.weight(1f).fillMaxWidth().padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("No media in this playlist", style = MaterialTheme.typography.titleMedium)
                    Text("Tap + to add files or a folder", modifier = Modifier.padding(top = 8.dp))
                }
            } else {
                // toList passes a copy of the current entries, and localId is supplied as each
                // row's key. onMove forwards the from and to indices to moveMediaEntry.
                ReorderableLazyColumn(
                    items = viewModel.mediaEntries.toList(),
                    onMove = { from, to -> viewModel.moveMediaEntry(from, to) },
                    key = { it.localId },
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) { entry, dragHandle, _ ->
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
                    ) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The thumbnail treats an item as video only by its mediaType,
                                // unlike the preview dialog, which also checks the MIME type.
                                MediaThumbnail(
                                    uri = entry.uri,
                                    url = entry.thumbnailUrl,
                                    isVideo = entry.mediaType.equals("video", ignoreCase = true),
                                    gif = entry.animated,
                                    modifier = Modifier.size(width = 72.dp, height = 52.dp),
                                )
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        entry.displayName,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                    // The status line is chosen in this order: upload state, then
                                    // the entry's error, then the option summary. An error is
                                    // therefore hidden while uploading is true.
                                    if (entry.uploading) {
                                        Row(
                                            verticalAlignment = Alignment.CenterVertically,
                                            modifier = Modifier.padding(top = 4.dp),
                                        ) {
                                            CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
                                            Text(
                                                if (entry.waiting) "Waiting to upload…" else "Uploading…",
                                                modifier = Modifier.padding(start = 6.dp),
                                            )
                                        }
                                    } else if (entry.error != null) {
                                        Text(
                                            entry.error,
                                            color = MaterialTheme.colorScheme.error,
                                        )
                                    } else {
                                        Text(
                                            mediaOptionSummary(entry),
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            style = MaterialTheme.typography.bodySmall,
                                        )
                                    }
                                }
                                // The dragHandle modifier from the list's item lambda is applied
                                // here, sized to a 36dp target with 6dp inner padding.
                                Icon(
                                    Icons.Default.DragHandle,
                                    contentDescription = "Reorder",
                                    modifier = dragHandle.size(36.dp).padding(6.dp),
                                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                IconButton(onClick = { previewEntry = entry }) {
                                    Icon(Icons.Default.Visibility, contentDescription = "Preview")
                                }
                                // The mute and fit callbacks pass the opposite of the entry's
                                // current flag, so each tap toggles it. onAnimate seeds the item
                                // drafts from the entry before opening the dialog, so the dialog
                                // starts from the entry's own values.
                                MediaItemMenu(
                                    entry = entry,
                                    onDelete = { viewModel.removeEntry(entry) },
                                    onDuration = { durationTarget = entry },
                                    onMute = { viewModel.setMuted(entry, !entry.muted) },
                                    onFitToScreen = { viewModel.setFitToScreen(entry, !entry.fitToScreen) },
                                    onAnimate = {
                                        draftItemTransitionType = entry.transitionType
                                        draftItemTransitionDuration = entry.transitionDurationSeconds
                                        animateTarget = entry
                                    },
                                )
                            }
                        }
                    }
                }
            }

            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The save button exists only while there are unsaved edits, and it is disabled
                // during a save or a send. Its label depends on whether the playlist already has a
                // server id.
                if (viewModel.dirty) {
                    OutlinedButton(
                        onClick = { viewModel.savePlaylist(context) },
                        modifier = Modifier.weight(1f),
                        enabled = !viewModel.saving && !viewModel.sending,
                    ) {
                        when {
                            viewModel.saving ->
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                                    Text(" Saving…")
                                }
                            viewModel.playlist.id != null -> Text("Save on server")
                            else -> Text("Save to server")
                        }
                    }
                }
                // Sending needs a list that is not dirty, no save or send in progress, and at
                // least one entry with a mediaId. For example, three entries where only one has
                // finished uploading still enable the button.
                val canSend =
                    !viewModel.sending &&
                        !viewModel.saving &&
                        !viewModel.dirty &&
                        viewModel.mediaEntries.any { it.mediaId != null }
                Button(
                    onClick = {
                        val target = device
                        if (target != null) {
                            // With a device given, the send targets it directly. The lambda passed
                            // to sendToDisplay shows the confirmation toast.
                            viewModel.sendToDisplay(context, target) {
                                Toast.makeText(context, "Playlist sent to display", Toast.LENGTH_LONG).show()
                            }
                        } else {
                            // Without a device, the sendable displays are fetched in the screen's
                            // coroutine scope and stored in sendDisplays, which opens the picker.
                            // A null result from a failed load leaves the picker closed.
                            coroutineScope.launch {
                                sendDisplays = loadDisplayChoices(viewModel)
                            }
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = canSend,
                ) {
                    if (viewModel.sending) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            strokeWidth = 2.dp,
                            color = MaterialTheme.colorScheme.onPrimary,
                        )
                    } else {
                        Text(
                            when {
                                // The first matching case wins, so a dirty playlist reads Save
                                // first even if it is empty. Upload in progress… appears when any
                                // entry still lacks a mediaId.
                                viewModel.dirty -> "Save first"
                                viewModel.mediaEntries.isEmpty() -> "Add media first"
                                viewModel.mediaEntries.any { it.mediaId == null } -> "Upload in progress…"
                                viewModel.playlist.id != null -> "Push to server"
                                else -> "Save & push"
                            },
                        )
                    }
                }
            }
        }
    }

    // The picker clears sendDisplays before calling sendToDisplay, so the dialog closes at once
    // while the bottom button shows the sending spinner.
    sendDisplays?.let { displays ->
        DisplayPickerDialog(
            title = "Send to which display?",
            displays = displays,
            onPick = { target ->
                sendDisplays = null
                viewModel.sendToDisplay(context, target) {
                    Toast.makeText(context, "Playlist sent to ${target.name}", Toast.LENGTH_LONG).show()
                }
            },
            onDismiss = { sendDisplays = null },
        )
    }

    if (showTransitionDialog) {
        // While savingTransition is true, an outside tap or back cannot close the dialog, and both
        // buttons are disabled. Save hands the drafts to applyTransition and closes the dialog
        // right away.
        AlertDialog(
            onDismissRequest = { if (!viewModel.savingTransition) showTransitionDialog = false },
            title = {
                Text(
                    text = "Transition",
                    modifier = Modifier.fillMaxWidth(),
                    softWrap = false,
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                    Text(
                        "Applies between all files on the display.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    TransitionOptionList(
                        selected = draftTransitionType,
                        onSelect = { draftTransitionType = it },
                    )
                    // The duration slider is shown only for a real transition. The draft duration
                    // is kept while it is hidden, so choosing a type again brings back the earlier
                    // value.
                    if (draftTransitionType != "none") {
                        TransitionDurationSlider(
                            durationSeconds = draftTransitionDuration,
                            onDurationChange = { draftTransitionDuration = it },
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.applyTransition(draftTransitionType, draftTransitionDuration)
                        showTransitionDialog = false
                    },
                    enabled = !viewModel.savingTransition,
                ) {
                    if (viewModel.savingTransition) {
                        CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
                        Text(" Saving…")
                    } else {
                        Text("Save")
                    }
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { showTransitionDialog = false },
                    enabled = !viewModel.savingTransition,
                ) {
                    Text("Cancel")
                }
            },
        )
    }

    // A preview counts as video if mediaType is video or the MIME type starts with video/. For
    // example, an entry whose mediaType is image and whose mimeType is video/mp4 still previews as
    // video.
    previewEntry?.let { entry ->
        val previewIsVideo =
            entry.mediaType.equals("video", ignoreCase = true) || entry.mimeType.startsWith("video/")
        MediaPreviewDialog(
            title = entry.displayName,
            isVideo = previewIsVideo,
            previewUri = entry.uri,
            previewUrl = entry.playbackUrl,
            onDismiss = { previewEntry = null },
        )
    }

    durationTarget?.let { entry ->
        val liveEntry = viewModel.mediaEntries.firstOrNull { it.localId == entry.localId } ?: entry
        // Changes are applied on each edit, not on Done. Done and dismiss only close the dialog.
        AlertDialog(
            onDismissRequest = { durationTarget = null },
            title = { Text("Item duration", maxLines = 1, softWrap = false) },
            text = {
                ImageDurationRow(
                    durationSeconds = liveEntry.durationSeconds,
                    enabled = true,
                    onChange = { viewModel.setImageDuration(liveEntry, it) },
                )
            },
            confirmButton = {
                TextButton(onClick = { durationTarget = null }) {
                    Text("Done")
                }
            },
        )
    }

    // Save passes the captured entry and the drafts to setItemTransition. Cancel and dismiss drop
    // the drafts, which are seeded again the next time the dialog opens.
    animateTarget?.let { entry ->
        AlertDialog(
            onDismissRequest = { animateTarget = null },
            title = { Text("Animate", maxLines = 1, softWrap = false) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                    TransitionOptionList(
                        selected = draftItemTransitionType,
                        onSelect = { draftItemTransitionType = it },
                    )
                    if (draftItemTransitionType != "none") {
                        TransitionDurationSlider(
                            durationSeconds = draftItemTransitionDuration,
                            onDurationChange = { draftItemTransitionDuration = it },
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.setItemTransition(entry, draftItemTransitionType, draftItemTransitionDuration)
                        animateTarget = null
                    },
                ) {
                    Text("Save")
                }
            },
            dismissButton = {
                TextButton(onClick = { animateTarget = null }) {
                    Text("Cancel")
                }
            },
        )
    }

    // Files launches the multi-document picker limited to image and video MIME types. Folder
    // launches the tree picker with no starting location. Each button closes this dialog before
    // launching.
    if (showAddMenu) {
        AlertDialog(
            onDismissRequest = { showAddMenu = false },
            title = { Text("Add media", maxLines = 1, softWrap = false) },
            text = { Text("Choose files or a folder from your device.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        showAddMenu = false
                        filePicker.launch(arrayOf("image/*", "video/*"))
                    },
                ) {
                    Text("Files")
                }
            },
            dismissButton = {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    TextButton(
                        onClick = {
                            showAddMenu = false
                            folderPicker.launch(null)
                        },
                    ) {
                        Text("Folder")
                    }
                    TextButton(onClick = { showAddMenu = false }) {
                        Text("Cancel")
                    }
                }
            },
        )
    }
}

/**
 * The displays a shared playlist can be sent to, or null when they cannot be loaded; the failure
 * is then shown as the editor's error.
 */
private suspend fun loadDisplayChoices(viewModel: PlaylistEditorViewModel): List<DeviceDto>? =
    try {
        viewModel.loadSendableDisplays()
    } catch (exception: Exception) {
        // The text from AuthSession.handleError becomes the editor's error, shown above the list.
        // The caller then receives null, so no picker opens.
        viewModel.error = AuthSession.handleError(exception)
        null
    }

/**
 * Durations under ten seconds get one decimal, so 4_200 ms gives 4.2 s. Longer ones are rounded to
 * the nearest second, so 12_400 gives 12_900/1000 = 12 s, and a minute or more becomes m:ss, so
 * 125_000 gives 2:05. The ten-second test uses raw ms, while the minute test uses the rounded
 * seconds, so 59_600 rounds to 60 and prints 1:00.
 */
fun formatPlayLength(ms: Long): String {
    val seconds = (ms + 500) / 1000
    return when {
        // String.format uses the default locale, so the decimal separator can be a comma.
        ms < 10_000L -> String.format("%.1f s", ms / 1000.0)
        seconds < 60 -> "$seconds s"
        else -> {
            val m = seconds / 60
            val s = seconds % 60
            String.format("%d:%02d", m, s)
        }
    }
}

/**
 * Builds the card's summary line, joined with a middle dot. Videos and animated items describe
 * their own play length, and other items show their durationSeconds. Muted, Stretch to Fill and
 * the transition label are then appended when they apply. For example, a 10 s muted image with
 * fitToScreen gives 10s · Muted · Stretch to Fill, and a video with mediaDurationMs 65_000 gives
 * Full length · 1:05.
 */
fun mediaOptionSummary(entry: PlaylistMediaEntry): String {
    val parts = mutableListOf<String>()
    when {
        // Video is checked before animated, so an animated video is labelled as a video.
        entry.mediaType.equals("video", ignoreCase = true) -> {
            parts.add(
                entry.mediaDurationMs?.let { "Full length · ${formatPlayLength(it)}" }
                    ?: "Full length",
            )
        }
        entry.animated -> {
            parts.add(
                entry.mediaDurationMs?.let { "Animation · ${formatPlayLength(it)}" }
                    ?: "Full animation",
            )
        }
        else -> parts.add("${entry.durationSeconds}s")
    }
    if (entry.muted) parts.add("Muted")
    if (entry.fitToScreen) parts.add("Stretch to Fill")
    if (entry.transitionType != "none") {
        // The label is looked up in playlistTransitionOptions by its value. An unknown type falls
        // back to the word Transition.
        val label =
            playlistTransitionOptions
                .firstOrNull { it.value == entry.transitionType }
                ?.label
                ?: "Transition"
        parts.add(label)
    }
    return parts.joinToString(" · ")
}

@Composable
fun MediaItemMenu(
    entry: PlaylistMediaEntry,
    onDelete: () -> Unit,
    onDuration: () -> Unit,
    onMute: () -> Unit,
    onFitToScreen: () -> Unit,
    onAnimate: () -> Unit,
) {
    // expanded is remembered per localId, so if this composable is reused for a different entry,
    // the menu starts closed.
    var expanded by remember(entry.localId) { mutableStateOf(false) }
    // The duration item is hidden for videos and animated items, whose summary shows their play
    // length instead of durationSeconds.
    val showDurationItem = !entry.mediaType.equals("video", ignoreCase = true) && !entry.animated
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(onClick = { expanded = true }) {
            Icon(Icons.Default.MoreVert, contentDescription = "Item options")
        }
        // Every item closes the menu before calling its callback, so a callback that opens a
        // dialog does not leave the dropdown showing.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            if (showDurationItem) {
                DropdownMenuItem(
                    text = { Text("Duration") },
                    onClick = {
                        expanded = false
                        onDuration()
                    },
                )
            }
            // The mute item is listed for every entry type, including still images.
            DropdownMenuItem(
                text = { Text(if (entry.muted) "Unmute video" else "Mute video") },
                onClick = {
                    expanded = false
                    onMute()
                },
            )
            DropdownMenuItem(
                text = { Text(if (entry.fitToScreen) "Scale to Fit" else "Stretch to Fill") },
                onClick = {
                    expanded = false
                    onFitToScreen()
                },
            )
            DropdownMenuItem(
                text = { Text("Animate…") },
                onClick = {
                    expanded = false
                    onAnimate()
                },
            )
            DropdownMenuItem(
                text = { Text("Delete") },
                onClick = {
                    expanded = false
                    onDelete()
                },
            )
        }
    }
}

@Composable
fun ImageDurationRow(
    durationSeconds: Int,
    enabled: Boolean,
    onChange: (Int) -> Unit,
) {
    // A preset button sets both the field text and the value in one tap.
    val presets = listOf(5, 10, 15, 30)
    // This is keyed by durationSeconds, so the text resets to the parent's value whenever that
    // value changes, including after an onChange has been applied upstream.
    var customDuration by remember(durationSeconds) { mutableStateOf(durationSeconds.toString()) }
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Image duration: ${durationSeconds}s",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.primary,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            presets.forEach { seconds ->
                TextButton(
                    onClick = {
                        customDuration = seconds.toString()
                        onChange(seconds)
                    },
                    enabled = enabled,
                ) {
                    Text("${seconds}s")
                }
            }
        }
        OutlinedTextField(
            value = customDuration,
            onValueChange = { raw ->
                customDuration = raw.filter { it.isDigit() }.take(3)
                customDuration.toIntOrNull()?.takeIf { it > 0 }?.let(onChange)
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            label = { Text("Duration (seconds)") },
            singleLine = true,
        )
    }
}
