package com.galverex.mobile.ui

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.compose.runtime.MutableState
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.DisplayWidgetOptionsDto
import com.galverex.mobile.network.MediaUploadHelper
import com.galverex.mobile.network.parseApiError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Reads a picked widget image off the main thread, checks the size limit,
 * uploads it, and stores the returned key + preview URL.
 *
 * The file→multipart part conversion lives in [MediaUploadHelper].
 */
internal suspend fun uploadPickedWidgetImage(
    options: DisplayWidgetOptionsDto,
    context: Context,
    uri: Uri,
    imageKey: MutableState<String>,
    imageUrl: MutableState<String>,
    toast: (String) -> Unit,
    uploading: MutableState<Boolean>,
) {
    runCatching {
        // Reading the picked content can block, so it runs on the IO dispatcher.
        val (file, mimeType) = withContext(Dispatchers.IO) { readPickedFile(context, uri) }
        if (file.length() > options.imageMaxBytes) {
            // The message must start with "The picture" so the failure handler shows it as is
            // instead of passing it to parseApiError.
            error("The picture is larger than 8 MB.")
        }
        val api = ApiClient.create()
        val part = MediaUploadHelper.partFromFile("file", file, mimeType)
        api.uploadWidgetImage(part).data
    }
        .onSuccess { dto ->
            imageKey.value = dto.imageKey
            imageUrl.value = dto.previewUrl.orEmpty()
        }
        .onFailure { toast((it.message.takeIf { msg -> msg?.startsWith("The picture") == true }) ?: parseApiError(it)) }
    // Cleared after both success and failure, since runCatching turns any thrown error into a
    // failure.
    uploading.value = false
}

/**
 * Copies the picked content to a file in the cache and gives it with its MIME type (from the
 * resolver, else from the name's extension).
 */
private fun readPickedFile(context: Context, uri: Uri): Pair<File, String> {
    val resolver = context.contentResolver
    val mimeType = resolver.getType(uri)
        ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()))
        ?: "application/octet-stream"
    val file = File(context.cacheDir, "widget_image_${System.currentTimeMillis()}")
    resolver.openInputStream(uri).use { input ->
        if (input == null) error("Cannot read the picked picture")
        file.outputStream().use { output -> input.copyTo(output) }
    }
    return file to mimeType
}
