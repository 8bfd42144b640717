package com.galverex.mobile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galverex.mobile.network.DeviceDto

/**
 * Row content for one device in a lazy list, indexed into items; selection lives in a shared set
 * of device ids.
 */
private class DeviceItemContent(
    private val items: List<DeviceDto>,
    private val selectedDeviceIdsState: MutableState<Set<String>>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun LazyItemScope.invoke(index: Int) {
        val dto = items[index]
        // Read during composition so a change to the selected set recomposes this row and updates
        // the checkbox.
        val selectedIds = readSelectedDeviceIds(selectedDeviceIdsState)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(dto) {
                    DeviceClickHandler(
                        dto,
                        selectedDeviceIdsState
                    )
                })
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Checked state derives only from whether the set holds this device's id, so duplicate
            // ids share one checked state.
            Checkbox(
                checked = selectedIds.contains(dto.id),
                onCheckedChange = remember(dto) {
                    DeviceCheckHandler(
                        dto,
                        selectedDeviceIdsState
                    )
                },
            )
            Row(
                modifier = Modifier.padding(start = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                DeviceStatusDot(reachable = dto.isReachable)
                Text(text = dto.name)
            }
        }
    }
}
