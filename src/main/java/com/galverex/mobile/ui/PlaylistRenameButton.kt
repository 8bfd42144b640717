/*
 * Renders a Rename text button that sends the typed name for the target playlist to the view
 * model. The name and target states come from the caller: the button is enabled only while the
 * name is non-blank, and the completion callback clears both.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.galverex.mobile.network.PlaylistSummaryDto

private class PlaylistRenameButton(
    private val vm: PlaylistListViewModel,
    private val target: PlaylistSummaryDto,
    private val renameName: MutableState<String>,
    private val renameTarget: MutableState<PlaylistSummaryDto?>,
) {
    @Composable
    fun Content() {
        val content: @Composable RowScope.() -> Unit = { Text("Rename") }
        val enabled = renameName.value.isNotBlank()
        // Rebuilt only when the view model or the playlist being renamed changes
        val onConfirm = remember(vm, target) {
            object : Function0<Unit> {
                override fun invoke() {
                    // Rechecks the name at click time because the remembered handler reads the
                    // state's current value, which may differ from the one used to compute
                    // enabled.
                    if (renameName.value.isNotBlank()) {
                        vm.renamePlaylist(target.id, renameName.value) {
                            renameTarget.value = null
                            renameName.value = ""
                        }
                    }
                }
            }
        }
        TextButton(
            onClick = onConfirm,
            enabled = enabled,
            content = content,
        )
    }
}
