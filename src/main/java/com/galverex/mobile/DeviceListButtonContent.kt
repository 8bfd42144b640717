/*
 * Renders the Apply button of one device's orientation picker and compares the orientation held in
 * shared picker state with the device's current one. The button has no state of its own. Its only
 * effect is on two caller-owned states, and whichever screen reads them takes it from there.
 */
package com.galverex.mobile

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.galverex.mobile.network.DeviceDto

@Suppress("FunctionNaming")
internal class DeviceListButtonContent(
    private val device: DeviceDto,
    private val pickOrientation: MutableState<String>,
    private val showOrientationSupport: MutableState<Boolean>,
    private val orientationTarget: MutableState<DeviceDto?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Each condition rereads the picked orientation through the helper. For example, with
        // "landscape" picked for a "portrait" device, only the confirmation flag becomes true and
        // the target keeps its device.
        TextButton(
            onClick = {
                // A changed orientation asks for confirmation first; an unchanged one just closes the picker.
                if (deviceListPickOrientation(pickOrientation) != device.orientation) setDeviceListShowOrientationSupport(showOrientationSupport, true)
                if (deviceListPickOrientation(pickOrientation) == device.orientation) setDeviceListOrientationTarget(orientationTarget, null)
            },
            content = { Text("Apply") }
        )
    }
}
