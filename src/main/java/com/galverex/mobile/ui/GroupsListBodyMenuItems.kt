/*
 * Supplies the Rename and Delete entries of a group's overflow menu. Each entry first calls
 * onMenuFor(null) to clear the shared selection, which closes the menu, and then passes the group
 * to its action callback.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.galverex.mobile.network.DeviceGroupSummaryDto

class GroupsListBodyMenuItems(
    private val onMenuFor: (DeviceGroupSummaryDto?) -> Unit,
    private val onRenameTarget: (DeviceGroupSummaryDto) -> Unit,
    private val group: DeviceGroupSummaryDto,
    private val onDeleteTarget: (DeviceGroupSummaryDto) -> Unit,
) {
    @Composable
    operator fun invoke(dropdownMenuScope: ColumnScope) {
        // Both entries keep the same order: close the menu first, then start the action for this
        // group.
        DropdownMenuItem(
            onClick = {
                onMenuFor(null)
                onRenameTarget(group)
            },
            text = { Text("Rename") },
        )
        DropdownMenuItem(
            onClick = {
                onMenuFor(null)
                onDeleteTarget(group)
            },
            text = { Text("Delete") },
        )
    }
}
