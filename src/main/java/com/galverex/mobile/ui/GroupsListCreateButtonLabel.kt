/*
 * Shows the create button's label from the view model's creating flag: "Creating…" while it is
 * true, otherwise "Create".
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class GroupsListCreateButtonLabel(private val vm: GroupsListViewModel) {
    @Composable
    operator fun invoke(textButtonScope: RowScope) {
        Text(
            text = if (vm.creating) "Creating…" else "Create",
        )
    }
}
