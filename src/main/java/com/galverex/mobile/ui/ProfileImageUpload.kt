/*
 * Turns a picked image into a square JPEG avatar in app storage, then saves its path to the
 * session store and Compose state and calls ProfileImageStorage.uploadCurrent.
 */
package com.galverex.mobile.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.galverex.mobile.prefs.ProfileImageStorage
import com.galverex.mobile.prefs.SessionStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun uploadProfileImage(
    sessionStore: SessionStore,
    context: Context,
    uri: Uri,
    profilePath: MutableState<String>,
    photoRevision: MutableState<Long>
) {
    // Any failure along the way is swallowed and the current state is left as it was.
    runCatching {
        // Decoding, rotating, cropping and saving run on the IO dispatcher, and only the file path
        // comes back.
        val path = withContext(Dispatchers.IO) {
            val input = context.contentResolver.openInputStream(uri)
                ?: error("Unable to open selected image")
            val bitmap = input.use { BitmapFactory.decodeStream(it) }
                ?: error("Unable to decode selected image")
            val rotated = rotateProfileBitmapIfNeeded(bitmap, uri, context)
            val squareBitmap = squareCenterCrop(rotated)
            try {
                val outputFile = File(context.filesDir, "profile_avatar_square.jpg")
                saveBitmap(squareBitmap, outputFile)
                outputFile.absolutePath
            } finally {
                // Skipped when the rotation step returns the decoded bitmap itself, so that bitmap
                // is not recycled twice.
                if (rotated != bitmap) {
                    rotated.recycle()
                }
                squareBitmap.recycle()
                bitmap.recycle()
            }
        }

        sessionStore.saveProfileImagePath(path)
        profilePath.value = path
        // The file name is fixed, so the path is the same on every upload, and only this new
        // timestamp marks the photo as changed.
        photoRevision.value = System.currentTimeMillis()
        // Runs after the new path is saved and set in state, so if it throws, those changes stay.
        ProfileImageStorage.uploadCurrent(context)
    }
}
