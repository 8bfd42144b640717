package com.galverex.mobile.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class SendButtonContent(
    private val vm: GroupDetailViewModel,
    private val context: Context,
    private val selectedPlaylistIdState: MutableState<String?>,
    private val showChoosePlaylistState: MutableState<Boolean>,
    private val groupName: String
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Keyed on vm and context; the state holders are read at click time, so the latest
        // selection is always used.
        val onClick = remember(vm, context) {
            {
                val pid = readSelectedPlaylistId(selectedPlaylistIdState)
                // With no playlist selected the click does nothing.
                if (pid != null) {
                    // Dialog closing, selection reset and toast run only in the completion
                    // callback passed to sendPlaylist.
                    vm.sendPlaylist(pid) {
                        setShowChoosePlaylist(showChoosePlaylistState, false)
                        setSelectedPlaylistId(selectedPlaylistIdState, null)
                        Toast.makeText(context, "Playlist sent", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
        // Disabled while sending, with no selection, or with no playlists loaded.
        TextButton(
            onClick = onClick,
            enabled = !vm.sending && readSelectedPlaylistId(selectedPlaylistIdState) != null && vm.playlists.isNotEmpty(),
            content = SendButtonLabel(vm, groupName)
        )
    }
}
