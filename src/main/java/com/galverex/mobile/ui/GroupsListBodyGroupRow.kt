/*
 * Renders one device group as a row: a tappable text column that opens the group, and a trailing
 * overflow button with an action menu. The row keeps no menu state of its own. The caller passes
 * the currently selected group as menuFor and receives changes through onMenuFor, so only one
 * row's menu shows at a time and dismissing sets the selection back to null. The menu entries come
 * from GroupsListBodyMenuItems, which gets the same callbacks.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.galverex.mobile.network.DeviceGroupSummaryDto

/**
 * Every value shown or compared comes from the constructor, so the caller must build the row with
 * the current menuFor for the menu to open or close.
 */
class GroupsListBodyGroupRow(
    private val onOpenGroup: (DeviceGroupSummaryDto) -> Unit,
    private val group: DeviceGroupSummaryDto,
    private val onMenuFor: (DeviceGroupSummaryDto?) -> Unit,
    private val menuFor: DeviceGroupSummaryDto?,
    private val onRenameTarget: (DeviceGroupSummaryDto) -> Unit,
    private val onDeleteTarget: (DeviceGroupSummaryDto) -> Unit,
) {
    /**
     * Called like a composable lambda inside the card's column. The Row places the text column and
     * the menu button side by side.
     */
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column all the width the button leaves. The 8dp padding
            // before clickable sits outside the tap area, and the 12dp padding after it lies
            // inside.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 8.dp)
                    .clickable(
                        onClick = { onOpenGroup(group) },
                    )
                    .padding(12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = group.name,
                    style = MaterialTheme.typography.titleMedium,
                )
                // The count is shown as is, so 1 reads "1 display(s)" and 0 reads "0 display(s)".
                Text(
                    text = "${group.deviceCount} display(s)",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The Box anchors the DropdownMenu to the button's position, so the menu opens next to
            // it.
            Box(contentAlignment = Alignment.TopStart) {
                // Sets the shared selection to this group, which makes expanded true for this row
                // when it is next composed.
                IconButton(
                    onClick = { onMenuFor(group) },
                    content = { Icon(Icons.Default.MoreVert, contentDescription = "More") },
                )
                // The menu is open only for the group whose id matches the selected one
                DropdownMenu(
                    expanded = menuFor?.id == group.id,
                    onDismissRequest = { onMenuFor(null) },
                    content = {
                        GroupsListBodyMenuItems(
                            onMenuFor = onMenuFor,
                            onRenameTarget = onRenameTarget,
                            group = group,
                            onDeleteTarget = onDeleteTarget,
                        )(this)
                    },
                )
            }
        }
    }
}
