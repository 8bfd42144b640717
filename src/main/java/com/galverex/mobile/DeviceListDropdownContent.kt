/*
 * Fills a per-device dropdown with two entries, and each one closes the menu by clearing menuFor
 * before handing the device to a dialog target. Rename seeds renameName from device.name, and
 * orientation seeds pickOrientation from device.orientation, so each dialog opens with the current
 * value.
 */
package com.galverex.mobile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.galverex.mobile.network.DeviceDto

// Per-device dropdown menu: rename and orientation entries.
private class DeviceListDropdownContent(
    private val device: DeviceDto,
    private val menuFor: MutableState<DeviceDto?>,
    private val renameTarget: MutableState<DeviceDto?>,
    private val renameName: MutableState<String>,
    private val orientationTarget: MutableState<DeviceDto?>,
    private val pickOrientation: MutableState<String>,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        DropdownMenuItem(
            text = { mainActivityLambda15() },
            onClick = {
                menuFor.value = null
                renameTarget.value = device
                renameName.value = device.name
            }
        )
        // Seeding pickOrientation overwrites any choice left over from an earlier device.
        DropdownMenuItem(
            text = { mainActivityLambda16() },
            onClick = {
                menuFor.value = null
                orientationTarget.value = device
                pickOrientation.value = device.orientation
            }
        )
    }
}
