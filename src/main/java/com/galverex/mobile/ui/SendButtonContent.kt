/*
 * Shows a text button that hands the selected playlist id to vm.sendPlaylist, labelled by
 * SendButtonLabel. It is disabled while vm.sending is true, when no playlist is selected, or when
 * vm.playlists is empty.
 */
package com.galverex.mobile.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun SendPlaylistConfirm(
    vm: GroupDetailViewModel,
    context: Context,
    selectedPlaylistId: String?,
    groupName: String,
    onDismiss: () -> Unit,
) {
    // The null check also smart-casts selectedPlaylistId to String for the call.
    val onClick = {
        if (selectedPlaylistId != null) {
            // Dialog closing and toast run only in the completion callback passed to
            // sendPlaylist.
            vm.sendPlaylist(selectedPlaylistId) {
                onDismiss()
                Toast.makeText(context, "Playlist sent", Toast.LENGTH_LONG).show()
            }
        }
    }
    TextButton(
        onClick = onClick,
        enabled = !vm.sending && selectedPlaylistId != null && vm.playlists.isNotEmpty(),
        content = { SendButtonLabel(vm, groupName) }
    )
}
