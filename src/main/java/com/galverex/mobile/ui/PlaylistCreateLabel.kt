/*
 * Renders a row label reading "Creating…" while the view model's creating flag is true, else
 * "Create".
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class PlaylistCreateLabel(
    private val vm: PlaylistListViewModel,
) {
    @Composable
    fun RowScope.Content() {
        Text(if (vm.creating) "Creating…" else "Create")
    }
}
