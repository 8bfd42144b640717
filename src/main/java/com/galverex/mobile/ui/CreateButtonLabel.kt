/*
 * Draws the create button's text, showing "Creating…" while the view model's creating flag is true
 * and "Create" otherwise.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class CreateButtonLabel(
    private val vm: AllPlaylistsViewModel,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (vm.creating) "Creating…" else "Create")
    }
}
