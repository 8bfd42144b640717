/*
 * Shows the save button label, which reads "Saving…" while the view model's saving flag is set.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class SavePlaylistLabel(
    private val vm: PlaylistEditorViewModel,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(if (vm.saving) "Saving\u2026" else "Save playlist")
    }
}
