/*
 * Draws one device as a card: tapping the text column passes the device to the click callback, and
 * an overflow button opens a dropdown menu of actions. The class holds state holders supplied by
 * the caller and shared by every row it draws. The open menu is tracked in one shared holder and
 * matched by device id, so at most one row's menu is expanded at a time. The rename and
 * orientation holders are only passed on to the menu items.
 */
package com.galverex.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.ui.DeviceNameWithStatus
import com.galverex.mobile.ui.DeviceSubscriptionStatusLine

/** Card shown for one device in the reorderable device list, with its overflow menu. */
internal class DeviceListItemContent(
    private val onDeviceClick: (DeviceDto) -> Unit,
    private val menuForState: MutableState<DeviceDto?>,
    private val renameTargetState: MutableState<DeviceDto?>,
    private val renameNameState: MutableState<String>,
    private val orientationTargetState: MutableState<DeviceDto?>,
    private val pickOrientationState: MutableState<String>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
        device: DeviceDto,
        itemDragModifier: Modifier
    ) {
        // The caller's drag modifier is chained after the full-width sizing, so it applies to the
        // whole card.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .then(itemDragModifier)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight gives this column all the width the menu button leaves. The 8dp end
                // padding comes before the click handler, so that gap to the button does not
                // respond to taps. The 12dp padding comes after it, so it falls inside the
                // tappable area.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(end = 8.dp)
                        .clickable { onDeviceClick(device) }
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    DeviceNameWithStatus(device.name, device.isReachable)
                    DeviceSubscriptionStatusLine(device.subscriptionStatusLabel, device.oneTimeActivation)
                    Text(
                        text = "Display Orientation: ${orientationDisplayLabel(device.orientation)}",
                        style = MaterialTheme.typography.bodySmall
                    )
                    // When the space name is null, empty or only whitespace, the groups line is
                    // left out rather than shown empty.
                    if (!device.spaceName.isNullOrBlank()) {
                        Text(
                            text = "Groups: ${device.spaceName}",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                Box(contentAlignment = Alignment.TopStart) {
                    // Storing this device in the shared holder moves the open menu to this row,
                    // since any other row's id no longer matches.
                    IconButton(onClick = { menuForState.value = device }) {
                        DeviceMenuIcon()
                    }
                    // The menu is expanded only when the stored device has this row's id. The
                    // match is by id rather than by object, so a fresh copy of the same device
                    // still counts. Dismissing clears the holder, which closes the menu on every
                    // row.
                    DropdownMenu(
                        expanded = menuForState.value?.id == device.id,
                        onDismissRequest = { menuForState.value = null }
                    ) {
                        DeviceMenuItems(
                            device = device,
                            menuForState = menuForState,
                            renameTargetState = renameTargetState,
                            renameNameState = renameNameState,
                            orientationTargetState = orientationTargetState,
                            pickOrientationState = pickOrientationState
                        )
                    }
                }
            }
        }
    }
}
