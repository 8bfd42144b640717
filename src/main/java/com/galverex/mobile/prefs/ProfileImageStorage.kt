/*
 * Keeps one profile photo in app-private storage and reconciles it with the server. A photo the
 * user picks is copied into one fixed file, re-encoded as JPEG when it can be decoded. Lookups
 * prefer that fixed file. Sync runs on the IO dispatcher: with no usable local file it downloads
 * the avatar into the same file, and otherwise it uploads the local copy unless the profile
 * already reports an avatar.
 */
package com.galverex.mobile.prefs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.MediaUploadHelper
import com.galverex.mobile.network.GalveRexApi
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ProfileImageStorage {
    private const val FILE_NAME = "profile_photo.jpg"

    fun profileFile(context: Context): File = File(context.filesDir, FILE_NAME)

    /**
     * Every call overwrites the same file, so a new pick replaces the last one. Throws when the
     * resolver gives no stream.
     */
    fun saveFromUri(context: Context, uri: Uri): String {
        val out = profileFile(context)
        context.contentResolver.openInputStream(uri)?.use { input ->
            val bytes = input.readBytes()
            // decodeByteArray returns null for data it cannot decode, which selects the raw-copy
            // branch below.
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            FileOutputStream(out).use { fos ->
                // Re-encode as JPEG when decodable, otherwise keep the original bytes
                if (bitmap != null) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)
                    bitmap.recycle()
                } else {
                    fos.write(bytes)
                }
            }
        } ?: throw IllegalStateException("Cannot read selected image")
        return out.absolutePath
    }

    /**
     * A file counts only if it exists and is non-empty. The fixed file wins over storedPath, and
     * null means neither qualifies.
     */
    fun resolveLocalPath(context: Context, storedPath: String?): String? {
        val canonical = profileFile(context)
        if (canonical.exists() && canonical.length() > 0L) {
            return canonical.absolutePath
        }
        if (!storedPath.isNullOrBlank()) {
            val stored = File(storedPath)
            if (stored.exists() && stored.length() > 0L) {
                return storedPath
            }
        }
        return null
    }

    suspend fun syncWithServer(
        context: Context,
        api: GalveRexApi = ApiClient.create(),
    ): String? = withContext(Dispatchers.IO) {
        // The fallback passed here is the fixed file's own path, so only that one file is checked.
        val local = resolveLocalPath(context, profileFile(context).absolutePath)
        if (local == null) {
            downloadFromServer(context, api)
        } else {
            uploadLocalIfMissing(api, File(local))
            local
        }
    }

    suspend fun uploadCurrent(context: Context, api: GalveRexApi = ApiClient.create()): Unit =
        withContext(Dispatchers.IO) {
            val file = profileFile(context)
            if (!file.exists() || file.length() <= 0L) return@withContext
            // Upload errors are discarded, so the caller sees no failure.
            runCatching {
                val part = MediaUploadHelper.partFromFile("file", file, "image/jpeg")
                api.uploadProfileAvatar(part)
            }
        }

    private suspend fun uploadLocalIfMissing(api: GalveRexApi, file: File) {
        // If fetching the profile fails, profile is null and the upload still goes ahead.
        val profile = runCatching { api.mobileProfile().data }.getOrNull()
        if (profile?.hasAvatar == true) return
        runCatching {
            val part = MediaUploadHelper.partFromFile("file", file, "image/jpeg")
            api.uploadProfileAvatar(part)
        }
    }

    private suspend fun downloadFromServer(context: Context, api: GalveRexApi): String? {
        val response = runCatching { api.downloadProfileAvatar() }.getOrNull() ?: return null
        if (!response.isSuccessful) {
            // Closing the unread error body releases the connection.
            response.errorBody()?.close()
            return null
        }
        val body = response.body() ?: return null
        val out = profileFile(context)
        body.byteStream().use { input ->
            FileOutputStream(out).use { output -> input.copyTo(output) }
        }
        // An empty download yields null, the same as a failed request.
        return if (out.exists() && out.length() > 0L) out.absolutePath else null
    }
}
