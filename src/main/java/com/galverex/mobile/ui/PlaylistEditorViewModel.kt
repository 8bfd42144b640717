/*
 * Holds the editable state of one playlist for a Compose screen: an ordered list of media entries
 * plus a playlist-wide transition, fetched from the server when the view model is created. Local
 * edits only change entries and set dirty. savePlaylist uploads entries that have no server media
 * id, writes the full item list, then reloads, which clears dirty. Load, save and upload calls use
 * device-scoped endpoints when device is non-null and shared-playlist endpoints otherwise. Sending
 * to a display is refused while dirty, and the loading, saving, sending and savingTransition flags
 * expose progress to the UI.
 */
package com.galverex.mobile.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.galverex.mobile.network.AuthSession
import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.network.MediaDto
import com.galverex.mobile.network.MediaUploadHelper
import com.galverex.mobile.network.PlaylistItemDto
import com.galverex.mobile.network.PlaylistItemTimingDto
import com.galverex.mobile.network.PlaylistSummaryDto
import com.galverex.mobile.network.PlaylistTransitionDto
import com.galverex.mobile.network.GalveRexApi
import com.galverex.mobile.network.SendPlaylistRequest
import com.galverex.mobile.network.SetPlaylistItemsRequest
import com.galverex.mobile.network.UpdatePlaylistTransitionRequest
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlaylistEditorViewModel(
    private val api: GalveRexApi,
    val device: DeviceDto?,
    val playlist: PlaylistSummaryDto,
) : ViewModel() {

    /**
     * Playlist order is list order. Entries are replaced whole through copy rather than changed in
     * place, so the snapshot list notifies the UI of each edit.
     */
    val mediaEntries = mutableStateListOf<PlaylistMediaEntry>()
    var loading by mutableStateOf(false)
    var saving by mutableStateOf(false)
    var sending by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var message by mutableStateOf<String?>(null)
    /**
     * The playlist-wide transition. It is copied onto every newly added entry and paired with a
     * zero duration whenever the type is "none".
     */
    var transitionType by mutableStateOf("none")
    var transitionDurationSeconds by mutableStateOf(0f)
    var savingTransition by mutableStateOf(false)
    /**
     * Set by every local edit and cleared only by a successful loadFromServer; sendToDisplay
     * refuses to send while it is true.
     */
    var dirty by mutableStateOf(false)

    init {
        loadFromServer()
    }

    /**
     * Replaces every entry with the server's copy, so any unsaved local edit is discarded. A
     * non-"none" transition duration is clamped, so a server value of 0.2 with type "fade" becomes
     * 0.5.
     */
    fun loadFromServer() {
        viewModelScope.launch {
            loading = true
            error = null
            try {
                val data = if (device != null) {
                    api.getPlaylist(device.id, playlist.id).data
                } else {
                    api.getSharedPlaylist(playlist.id).data
                } ?: error("Playlist not found")
                mediaEntries.clear()
                data.items.forEach { mediaEntries.add(it.toEntry()) }
                transitionType = data.transition?.type ?: "none"
                transitionDurationSeconds = if (transitionType == "none") 0f
                else (data.transition?.durationSeconds ?: 0f).coerceIn(0.5f, MAX_TRANSITION_SECONDS)
                dirty = false
            } catch (exception: Exception) {
                error = AuthSession.handleError(exception)
            } finally {
                loading = false
            }
        }
    }

    /**
     * Metadata is resolved before the duplicate check, so a URI already in the list is still
     * queried but then skipped. New entries carry no mediaId, so the next save uploads them. dirty
     * is set only if at least one entry was added.
     */
    fun addMediaUris(context: Context, uris: List<Uri>) {
        uris.forEach { uri ->
            val meta = resolveUriMeta(context, uri)
            if (mediaEntries.any { it.uri == uri }) return@forEach
            mediaEntries.add(
                PlaylistMediaEntry(
                    uri = uri,
                    displayName = meta.first,
                    mediaType = meta.second,
                    mimeType = meta.third,
                    animated = meta.third.equals("image/gif", ignoreCase = true),
                    transitionType = transitionType,
                    transitionDurationSeconds = transitionDurationSeconds,
                ),
            )
            dirty = true
        }
    }

    /**
     * Walks the chosen folder and all its subfolders. Every entry added from it carries the
     * folder's name as folderLabel, or "Folder" when the name is blank or unreadable, and that
     * label is sent with the upload.
     */
    fun addFolderUris(context: Context, treeUri: Uri) {
        val tree = DocumentFile.fromTreeUri(context, treeUri)
        val folderName = tree?.name?.takeIf { it.isNotBlank() } ?: "Folder"
        val uris = collectMediaUrisFromTree(context, treeUri)
        // An empty folder changes nothing except the error text. A later successful add does not
        // clear that error.
        if (uris.isEmpty()) {
            error = "No photos or videos found in that folder"
            return
        }
        uris.forEach { uri ->
            val meta = resolveUriMeta(context, uri)
            if (mediaEntries.any { it.uri == uri }) return@forEach
            mediaEntries.add(
                PlaylistMediaEntry(
                    uri = uri,
                    displayName = meta.first,
                    mediaType = meta.second,
                    mimeType = meta.third,
                    animated = meta.third.equals("image/gif", ignoreCase = true),
                    folderLabel = folderName,
                    transitionType = transitionType,
                    transitionDurationSeconds = transitionDurationSeconds,
                ),
            )
            dirty = true
        }
    }

    /**
     * The server keeps the removed item until the next save, because persistItemOrder sends only
     * the entries still in the list.
     */
    fun removeEntry(entry: PlaylistMediaEntry) {
        mediaEntries.remove(entry)
        dirty = true
    }

    /**
     * Both indices must be valid positions in the current list. For [A,B,C], moving 0 to 2 removes
     * A, leaving [B,C], then inserts it at 2, giving [B,C,A].
     */
    fun moveMediaEntry(from: Int, to: Int) {
        if (from == to || from !in mediaEntries.indices || to !in mediaEntries.indices) return
        val item = mediaEntries.removeAt(from)
        mediaEntries.add(to, item)
        dirty = true
    }

    fun setImageDuration(entry: PlaylistMediaEntry, seconds: Int) {
        // For example, 0 becomes 1 and 900 becomes 600; persistItemOrder applies the same range
        // again before sending.
        val clamped = seconds.coerceIn(1, 600)
        updateEntry(entry.localId) { it.copy(durationSeconds = clamped) }
        dirty = true
    }

    fun setMuted(entry: PlaylistMediaEntry, muted: Boolean) {
        updateEntry(entry.localId) { it.copy(muted = muted) }
        dirty = true
    }

    fun setFitToScreen(entry: PlaylistMediaEntry, fitToScreen: Boolean) {
        updateEntry(entry.localId) { it.copy(fitToScreen = fitToScreen) }
        dirty = true
    }

    /**
     * Applies to every entry, images included, and sets dirty even when the list is empty.
     */
    fun muteAll() {
        mediaEntries.indices.forEach { index ->
            mediaEntries[index] = mediaEntries[index].copy(muted = true)
        }
        dirty = true
    }

    fun setItemTransition(entry: PlaylistMediaEntry, type: String, durationSeconds: Float) {
        val duration = normalizeTransitionDuration(type, durationSeconds)
        updateEntry(entry.localId) { it.copy(transitionType = type, transitionDurationSeconds = duration) }
        dirty = true
    }

    /**
     * Looks entries up by localId rather than by index or object identity, so a caller holding an
     * outdated copy still updates the current one. An unknown id is silently ignored.
     */
    private fun updateEntry(localId: String, transform: (PlaylistMediaEntry) -> PlaylistMediaEntry) {
        val index = mediaEntries.indexOfFirst { it.localId == localId }
        if (index < 0) return
        mediaEntries[index] = transform(mediaEntries[index])
    }

    /**
     * Overwrites the per-item transition on every entry, not only the playlist default. A duration
     * of 0.1 with type "fade" is stored as 0.5.
     */
    fun applyTransition(type: String, durationSeconds: Float, onDone: (() -> Unit)? = null) {
        val duration = if (type == "none") 0f else durationSeconds.coerceIn(0.5f, MAX_TRANSITION_SECONDS)
        transitionType = type
        transitionDurationSeconds = duration
        mediaEntries.indices.forEach { index ->
            mediaEntries[index] = mediaEntries[index].copy(
                transitionType = type,
                transitionDurationSeconds = duration,
            )
        }
        dirty = true
        // A display's playlist also keeps the transition on the server; a shared playlist has no
        // such path and carries it only on its items, saved with Save.
        if (device == null) {
            onDone?.invoke()
            return
        }
        // onDone runs only if the server call succeeds. On failure the local changes and dirty
        // stay in place and only error is set.
        viewModelScope.launch {
            savingTransition = true
            try {
                api.setPlaylistTransition(device.id, playlist.id, UpdatePlaylistTransitionRequest(type, duration))
                onDone?.invoke()
            } catch (exception: Exception) {
                error = AuthSession.handleError(exception)
            } finally {
                savingTransition = false
            }
        }
    }

    /**
     * Uploads run first so that each new entry has a mediaId before the item list is written. A
     * failed upload throws, so the item list is not written and the reload is skipped.
     */
    fun savePlaylist(context: Context, onDone: (() -> Unit)? = null) {
        viewModelScope.launch {
            saving = true
            error = null
            message = null
            try {
                uploadPending(context)
                persistItemOrder()
                message = "Playlist saved"
                // Launches its own coroutine, so onDone runs before the reload finishes. message
                // survives the reload because loadFromServer clears only error.
                loadFromServer()
                onDone?.invoke()
            } catch (exception: Exception) {
                error = AuthSession.handleError(exception)
            } finally {
                saving = false
            }
        }
    }

    fun sendToDisplay(context: Context, target: DeviceDto, onSent: () -> Unit) {
        viewModelScope.launch {
            sending = true
            error = null
            message = null
            try {
                // Entries on the device could otherwise differ from what the editor shows; an
                // unsaved edit blocks the send entirely.
                if (dirty) {
                    error = "Save the playlist first"
                } else {
                    // Entries that were never uploaded have no mediaId and are left out of the
                    // send.
                    val mediaIds = mediaEntries.mapNotNull { it.mediaId }
                    if (mediaIds.isEmpty()) {
                        error = "Add at least one media file"
                    } else {
                        val response = api.sendPlaylist(
                            target.id,
                            playlist.id,
                            SendPlaylistRequest(mediaIds),
                        )
                        message = response.data?.message ?: "Sent to display"
                        loadFromServer()
                        onSent()
                    }
                }
            } catch (exception: Exception) {
                error = AuthSession.handleError(exception)
            } finally {
                sending = false
            }
        }
    }

    /**
     * Pending means there is a local URI, no server id yet, and no upload already in progress, so
     * a second save started mid-upload does not upload the same entry twice. Uploads run one at a
     * time in list order.
     */
    private suspend fun uploadPending(context: Context) {
        val pendingIds = mediaEntries
            .filter { it.mediaId == null && it.uri != null && !it.uploading }
            .map { it.localId }
        // All pending entries start out queued; each leaves the queue when its own upload begins.
        pendingIds.forEach { id -> updateEntry(id) { it.copy(uploading = true, waiting = true, error = null) } }
        var currentId: String? = null
        try {
            pendingIds.forEach { id ->
                currentId = id
                // An entry removed while queued is skipped, not uploaded.
                val entry = mediaEntries.firstOrNull { it.localId == id } ?: return@forEach
                updateEntry(id) { it.copy(waiting = false) }
                // uploadUri switches to the IO dispatcher; updateEntry runs back on the calling
                // context.
                val mediaId = uploadUri(context, entry).id
                updateEntry(id) { it.copy(mediaId = mediaId, uploading = false) }
            }
        } catch (exception: Exception) {
            // currentId names the entry whose upload threw, so only that entry shows the failure.
            // Entries uploaded earlier keep their mediaId, and the next save skips them.
            currentId?.let { failedId ->
                val failure = AuthSession.handleError(exception)
                updateEntry(failedId) { it.copy(uploading = false, error = failure) }
            }
            // Rethrown so that savePlaylist skips persistItemOrder and reports the error.
            throw exception
        } finally {
            // Clears the uploading and waiting flags on entries still queued after a failure.
            // Successful entries were already cleared, so they pass through unchanged.
            pendingIds.forEach { id ->
                updateEntry(id) {
                    if (it.uploading) it.copy(uploading = false, waiting = false) else it
                }
            }
        }
    }

    /**
     * Both the id list and the item list skip entries without a mediaId, so they stay the same
     * length and order. Videos send a null duration, and the playlist-level transition is sent as
     * null, leaving timing to each item.
     */
    private suspend fun persistItemOrder() {
        val orderedMediaIds = mediaEntries.mapNotNull { it.mediaId }
        val items = mediaEntries.mapNotNull { entry ->
            val mediaId = entry.mediaId ?: return@mapNotNull null
            PlaylistItemTimingDto(
                mediaId = mediaId,
                durationSeconds = if (entry.mediaType.equals("video", ignoreCase = true)) null
                else entry.durationSeconds.coerceIn(1, 600),
                muted = entry.muted,
                fitToScreen = entry.fitToScreen,
                transition = PlaylistTransitionDto(
                    type = entry.transitionType,
                    durationSeconds = if (entry.transitionType == "none") 0f else entry.transitionDurationSeconds,
                ),
            )
        }
        val request = SetPlaylistItemsRequest(orderedMediaIds, transition = null, items = items)
        if (device != null) {
            api.setPlaylistItems(device.id, playlist.id, request)
        } else {
            api.setSharedPlaylistItems(playlist.id, request)
        }
    }

    /**
     * The content URI is copied to a temporary file in cacheDir before the multipart upload. The
     * finally block deletes that file whether the upload succeeds or throws.
     */
    private suspend fun uploadUri(context: Context, entry: PlaylistMediaEntry): MediaDto =
        withContext(Dispatchers.IO) {
            val uri = entry.uri ?: error("Missing file")
            val temp = copyUriToTemp(context, uri, entry.displayName)
            try {
                val file = MediaUploadHelper.partFromFile("file", temp, entry.mimeType)
                val name = MediaUploadHelper.textPart(entry.displayName)
                val type = MediaUploadHelper.textPart(entry.mediaType)
                val folderLabel = entry.folderLabel?.let(MediaUploadHelper::textPart)
                if (device != null) {
                    api.uploadPlaylistMedia(device.id, playlist.id, file, name, type, folderLabel = folderLabel)
                } else {
                    api.uploadSharedPlaylistMedia(playlist.id, file, name, type, folderLabel = folderLabel)
                }.data ?: error("Upload failed")
            } finally {
                temp.delete()
            }
        }

    /**
     * Displays flagged oneTimeActivation are excluded from the send targets.
     */
    suspend fun loadSendableDisplays(): List<DeviceDto> =
        api.devices().data.orEmpty().filter { !it.oneTimeActivation }

    /**
     * Entries built from the server have no uri, so uploadPending never re-uploads them. A missing
     * or non-positive duration becomes 10 seconds, and animated is true when the flag is set or
     * the MIME type is GIF.
     */
    private fun PlaylistItemDto.toEntry() = PlaylistMediaEntry(
        displayName = mediaName ?: "media",
        mediaType = mediaType ?: "image",
        mimeType = mimeType ?: "application/octet-stream",
        mediaId = mediaId,
        itemId = id,
        thumbnailUrl = thumbnailUrl,
        playbackUrl = playbackUrl,
        animated = animated == true || mimeType.equals("image/gif", ignoreCase = true),
        mediaDurationMs = mediaDurationMs,
        durationSeconds = durationSeconds?.takeIf { it > 0 } ?: 10,
        muted = muted == true,
        fitToScreen = fitToScreen == true,
        transitionType = transition?.type ?: "none",
        transitionDurationSeconds = if ((transition?.type ?: "none") == "none") 0f
        else (transition?.durationSeconds ?: 0f).coerceIn(0.5f, MAX_TRANSITION_SECONDS),
    )

    companion object {
        // Ignores modelClass and always builds this view model, hence the unchecked cast.
        fun editorFactory(
            api: GalveRexApi,
            device: DeviceDto?,
            playlist: PlaylistSummaryDto,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                PlaylistEditorViewModel(api, device, playlist) as T
        }

        // Returns (display name, "video" or "image", MIME type). The name falls back to "media"
        // when the provider has no DISPLAY_NAME column or row.
        private fun resolveUriMeta(context: Context, uri: Uri): Triple<String, String, String> {
            val mimeType = context.contentResolver.getType(uri) ?: "application/octet-stream"
            var name = "media"
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (cursor.moveToFirst() && nameIndex >= 0) {
                    name = cursor.getString(nameIndex) ?: name
                }
            }
            // A generic type is refined from the file extension; "clip.mp4" reported as
            // application/octet-stream resolves to video/mp4, so the entry becomes "video".
            val resolvedMime = if (mimeType == "application/octet-stream") {
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(name),
                ) ?: mimeType
            } else {
                mimeType
            }
            // Anything that is not video, including unknown types, is treated as an image.
            val type = when {
                resolvedMime.startsWith("video/") -> "video"
                resolvedMime.startsWith("image/") -> "image"
                else -> "image"
            }
            return Triple(name, type, resolvedMime)
        }

        internal fun copyUriToTemp(context: Context, uri: Uri, name: String): File {
            // Any character outside letters, digits, dot, underscore and hyphen becomes an
            // underscore, so "My Photo (1).jpg" turns into "My_Photo__1_.jpg".
            val safeName = name.replace(Regex("[^a-zA-Z0-9._-]"), "_")
            // The millisecond timestamp prefix keeps uploads of files with the same name from
            // sharing one cache file.
            val file = File(context.cacheDir, "upload_${System.currentTimeMillis()}_$safeName")
            context.contentResolver.openInputStream(uri).use { input ->
                if (input == null) error("Cannot read selected file")
                file.outputStream().use { output -> input.copyTo(output) }
            }
            return file
        }

        // Depth-first walk of the tree that keeps any file whose reported type is image or video.
        // Files with no type are skipped, and results follow the order of listFiles.
        fun collectMediaUrisFromTree(context: Context, treeUri: Uri): List<Uri> {
            val tree = DocumentFile.fromTreeUri(context, treeUri) ?: return emptyList()
            val results = mutableListOf<Uri>()
            fun walk(node: DocumentFile) {
                if (node.isDirectory) {
                    node.listFiles().forEach(::walk)
                } else if (node.isFile) {
                    val type = node.type.orEmpty()
                    if (type.startsWith("image/") || type.startsWith("video/")) {
                        results.add(node.uri)
                    }
                }
            }
            walk(tree)
            return results
        }
    }
}
