package com.galverex.mobile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galverex.mobile.network.DeviceDto

/**
 * Row of one device in a selection list: a tap on the row or on its checkbox adds the device's id
 * to the selected set or takes it out, and hands the new set to [onUpdateSelection].
 */
@Composable
internal fun DeviceSelectRow(
    device: DeviceDto,
    selectedDeviceIds: Set<String>,
    onUpdateSelection: (Set<String>) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = {
                onUpdateSelection(
                    if (device.id in selectedDeviceIds) selectedDeviceIds - device.id else selectedDeviceIds + device.id
                )
            })
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Checked state derives only from whether the set holds this device's id, so duplicate
        // ids share one checked state.
        Checkbox(
            checked = selectedDeviceIds.contains(device.id),
            onCheckedChange = { checked ->
                onUpdateSelection(if (checked) selectedDeviceIds + device.id else selectedDeviceIds - device.id)
            },
        )
        Row(
            modifier = Modifier.padding(start = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            DeviceStatusDot(online = device.isReachable)
            Text(text = device.name)
        }
    }
}
