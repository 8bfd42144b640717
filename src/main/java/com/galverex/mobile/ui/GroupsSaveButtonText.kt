/*
 * Labels the save button, showing Saving… while vm.creating is true and Save otherwise.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.GroupsSaveButtonText(vm: GroupsListViewModel) {
    Text(if (vm.creating) "Saving…" else "Save")
}
