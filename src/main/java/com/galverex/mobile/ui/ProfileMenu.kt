/*
 * Shows a circular profile photo and a profile dropdown menu. ProfileMenuButton holds the image
 * path and a revision stamp. On entering composition it resolves the path saved in the
 * SessionStore, then runs one sync on the IO dispatcher, and each step that finds a path bumps the
 * revision. ProfileAvatar keys its bitmap state and loading effect on that path and revision, so a
 * new revision reloads the image even when the path is unchanged. Picking a new photo goes through
 * the system content picker into importProfilePhoto, whose callbacks set the path, the revision or
 * an error message that is shown as a toast.
 */
package com.galverex.mobile.ui

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.galverex.mobile.prefs.ProfileImageStorage
import com.galverex.mobile.prefs.SessionStore
import kotlin.comparisons.maxOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ProfileAvatar(
    imagePath: String?,
    photoRevision: Long = 0L,
    modifier: Modifier = Modifier,
    avatarSize: Dp = 36.dp,
    placeholder: (@Composable () -> Unit)? = null,
) {
    // Both keys reset the bitmap to null, so a new path or a new revision shows the placeholder or
    // icon until the reload finishes; a bumped revision alone forces a reload of a file at the
    // same path.
    var imageBitmap by remember(imagePath, photoRevision) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(imagePath, photoRevision) {
        // A null or blank path gives null without loading anything; otherwise the load runs on
        // Dispatchers.IO, off the main thread.
        imageBitmap = if (imagePath.isNullOrBlank()) {
            null
        } else {
            withContext(Dispatchers.IO) {
                loadProfileBitmap(imagePath)
            }
        }
    }
    // Copied into a local val so the null checks below can smart-cast the delegated state.
    val bitmap = imageBitmap
    // A caller-supplied placeholder replaces the whole circular box, but only while no bitmap is
    // loaded; without one, the default person icon is drawn inside the circle.
    if (bitmap == null && placeholder != null) {
        placeholder()
        return
    }

    Box(
        modifier = modifier
            .size(avatarSize)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        if (bitmap != null) {
            // Crop scaling fills the circle when the image is not square.
            Image(
                bitmap = bitmap,
                contentDescription = "Profile photo",
                modifier = Modifier.size(avatarSize).clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        } else {
            Icon(
                Icons.Filled.Person,
                contentDescription = "Profile",
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
fun ProfileMenuButton(
    sessionStore: SessionStore,
    unreadCount: Int = 0,
    onNotifications: () -> Unit = {},
    onSubscription: () -> Unit = {},
    onChangePassword: () -> Unit,
    onControls: (() -> Unit)? = null,
    onLogout: () -> Unit,
    passwordLabel: String = "Change password",
    avatar: (@Composable () -> Unit)? = null,
    avatarSize: Dp = 36.dp,
    onHelp: (() -> Unit)? = null,
) {
    // open drives the dropdown, imagePath and photoRevision feed ProfileAvatar, and photoError
    // holds a message waiting to be shown as a toast.
    var open by remember { mutableStateOf(false) }
    var imagePath by remember { mutableStateOf<String?>(null) }
    var photoRevision by remember { mutableStateOf(0L) }
    var photoError by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // GetContent returns a null uri when the user backs out, and then nothing happens. The import
    // runs in the composition's scope, and the revision uses the current time, so each change
    // gives ProfileAvatar a new key.
    val photoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        coroutineScope.launch {
            importProfilePhoto(sessionStore, context, uri, onImagePath = {
                imagePath = it
            }, onPhotoChanged = {
                photoRevision = System.currentTimeMillis()
            }, onError = { photoError = it })
        }
    }

    // Runs once each time this button enters composition. The saved local path is shown first, and
    // a non-blank synced path then overwrites both the stored and the shown path. If the local
    // path does not resolve, the stored value is left as it was and nothing is shown yet.
    LaunchedEffect(Unit) {
        val savedPath = sessionStore.loadProfileImagePath()
        val resolvedPath = ProfileImageStorage.resolveLocalPath(context, savedPath)
        if (resolvedPath != null) {
            sessionStore.saveProfileImagePath(resolvedPath)
            imagePath = resolvedPath
            photoRevision = System.currentTimeMillis()
        }

        // Sync the profile image once on start; a non-blank result replaces the local path.
        val syncedPath = withContext(Dispatchers.IO) {
            syncProfileImage(context)
        }
        if (!syncedPath.isNullOrBlank()) {
            sessionStore.saveProfileImagePath(syncedPath)
            imagePath = syncedPath
            photoRevision = System.currentTimeMillis()
        }
    }

    // Shows the toast and then resets the message to null, so the same message can trigger this
    // effect again later.
    LaunchedEffect(photoError) {
        photoError?.let { message ->
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            photoError = null
        }
    }

    Box(contentAlignment = Alignment.TopStart) {
        IconButton(
            onClick = { open = true },
            modifier = Modifier.size(maxOf(48.dp, avatarSize + 8.dp)),
        ) {
            Box(contentAlignment = Alignment.TopStart) {
                ProfileAvatar(
                    imagePath = imagePath,
                    photoRevision = photoRevision,
                    avatarSize = avatarSize,
                    placeholder = avatar,
                )
                // The badge is a 10dp dot drawn only for positive counts, shifted 2dp right and
                // 2dp up past the avatar's corner.
                if (unreadCount > 0) {
                    Box(
                        modifier = Modifier.align(Alignment.TopEnd)
                            .offset(x = 2.dp, y = (-2).dp)
                            .size(10.dp)
                            .background(Color(0xFFD32F2F), CircleShape),
                    )
                }
            }
        }
        // Every item closes the menu before it calls its callback. The Controls and Help items
        // appear only when their callbacks are supplied.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            if (onControls != null) {
                DropdownMenuItem(
                    text = { Text("Controls") },
                    onClick = {
                        open = false
                        onControls()
                    },
                    modifier = Modifier.height(38.dp),
                )
            }
            DropdownMenuItem(
                text = { notificationsLabelContent(unreadCount) },
                onClick = {
                    open = false
                    onNotifications()
                },
                modifier = Modifier.height(38.dp),
            )
            DropdownMenuItem(
                text = { Text("Subscription") },
                onClick = {
                    open = false
                    onSubscription()
                },
                modifier = Modifier.height(38.dp),
            )
            DropdownMenuItem(
                text = { Text("Change photo") },
                onClick = {
                    open = false
                    photoError = null
                    val success = runCatching {
                        photoLauncher.launch("image/*")
                    }.isSuccess
                    if (!success) {
                        photoError = "No photo picker is available on this phone."
                    }
                },
                modifier = Modifier.height(38.dp),
            )
            DropdownMenuItem(
                text = { passwordLabelContent(passwordLabel) },
                onClick = {
                    open = false
                    onChangePassword()
                },
                modifier = Modifier.height(38.dp),
            )
            if (onHelp != null) {
                DropdownMenuItem(
                    text = { Text("Help") },
                    onClick = {
                        open = false
                        onHelp()
                    },
                    modifier = Modifier.height(38.dp),
                )
            }
            // Logout is always the last item and has no confirmation step here.
            DropdownMenuItem(
                text = { Text("Logout") },
                onClick = {
                    open = false
                    onLogout()
                },
                modifier = Modifier.height(38.dp),
            )
        }
    }
}
