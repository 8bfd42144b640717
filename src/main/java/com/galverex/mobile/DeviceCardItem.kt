/*
 * Wraps one device in a full-width Card as a lazy list item. The caller's drag modifier is
 * appended after fillMaxWidth, so the whole card carries it. Every other argument is handed
 * unchanged to DeviceCardContent.
 */
package com.galverex.mobile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.galverex.mobile.network.DeviceDto

/**
 * One device row in the reorderable list; [dragModifier] comes from the reorderable column.
 */
@Composable
internal fun LazyItemScope.DeviceCardItem(
    device: DeviceDto,
    dragModifier: Modifier,
    onDeviceClick: (DeviceDto) -> Unit,
    menuFor: MutableState<DeviceDto?>,
    onSourceSchedule: ((DeviceDto) -> Unit)?,
    renameTarget: MutableState<DeviceDto?>,
    renameName: MutableState<String>,
    orientationTarget: MutableState<DeviceDto?>,
    pickOrientation: MutableState<String>,
    powerTarget: MutableState<DeviceDto?>,
) {
    // then(dragModifier) follows fillMaxWidth, so the drag modifier acts on the full-width card.
    // Passing a plain Modifier leaves the card as is.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .then(dragModifier),
    ) {
        // Card's content runs in a ColumnScope, which is what allows the ColumnScope extension
        // DeviceCardContent to be called here.
        DeviceCardContent(
            dto = device,
            menuFor = menuFor,
            onDeviceClick = onDeviceClick,
            onSourceSchedule = onSourceSchedule,
            renameTarget = renameTarget,
            renameName = renameName,
            orientationTarget = orientationTarget,
            pickOrientation = pickOrientation,
            powerTarget = powerTarget,
        )
    }
}
