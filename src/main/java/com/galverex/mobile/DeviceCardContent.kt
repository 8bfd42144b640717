/*
 * Renders the body of one device card: a tappable details column on the left and an overflow
 * actions button on the right. Whether the dropdown is open comes from the shared menuFor state
 * rather than local state, so only cards whose device id matches the stored device show their
 * menu. The rename, orientation and power states are never read here. They are passed unchanged to
 * DeviceMenuContent.
 */
package com.galverex.mobile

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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.ui.DeviceNameWithStatus
import com.galverex.mobile.ui.DeviceSubscriptionStatusLine

/**
 * Inner row (clickable details + actions button + dropdown) for a single [DeviceDto].
 */
@Composable
internal fun ColumnScope.DeviceCardContent(
    dto: DeviceDto,
    menuFor: MutableState<DeviceDto?>,
    onDeviceClick: (DeviceDto) -> Unit,
    onSourceSchedule: ((DeviceDto) -> Unit)?,
    renameTarget: MutableState<DeviceDto?>,
    renameName: MutableState<String>,
    orientationTarget: MutableState<DeviceDto?>,
    pickOrientation: MutableState<String>,
    powerTarget: MutableState<DeviceDto?>,
) {
    // Row lays the details column and the actions box side by side, with both vertically centered
    // on each other.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The first padding sits outside clickable, so the 8dp gap before the button is not part
        // of the tap area. The later 12dp padding sits inside it, widening the touch target around
        // the text. weight(1f) gives this column all width the button box does not use.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(end = 8.dp)
                .clickable { onDeviceClick(dto) }
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            DeviceNameWithStatus(
                dto.name,
                dto.isReachable,
            )
            DeviceSubscriptionStatusLine(
                dto.subscriptionStatusLabel,
                dto.oneTimeActivation,
            )
            Text(
                text = "Display Orientation: ${orientationDisplayLabel(dto.orientation)}",
                style = MaterialTheme.typography.bodySmall,
            )
            // The Groups line appears only when spaceName is non-null and not blank. A null, empty
            // or whitespace-only name shows nothing.
            dto.spaceName?.takeIf { it.isNotBlank() }?.let { sn ->
                Text(
                    text = "Groups: $sn",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Box {
            // Tapping stores this card's dto in the shared state, which opens the menu below. It
            // also replaces any device another card had stored, closing that card's menu.
            IconButton(
                onClick = { menuFor.value = dto },
            ) {
                Icon(Icons.Default.MoreVert, contentDescription = "Actions")
            }
            // Matching by id rather than by object equality keeps the menu open if a new DeviceDto
            // instance with the same id arrives. Dismissing sets the state to null, which closes
            // it for every card.
            DropdownMenu(
                expanded = menuFor.value?.id == dto.id,
                onDismissRequest = { menuFor.value = null },
            ) {
                // Receives menuFor and the rename, orientation and power states exactly as this
                // composable was given them.
                DeviceMenuContent(
                    dto = dto,
                    onSourceSchedule = onSourceSchedule,
                    menuFor = menuFor,
                    renameTarget = renameTarget,
                    renameName = renameName,
                    orientationTarget = orientationTarget,
                    pickOrientation = pickOrientation,
                    powerTarget = powerTarget,
                )
            }
        }
    }
}
