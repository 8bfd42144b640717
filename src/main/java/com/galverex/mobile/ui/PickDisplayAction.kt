/*
 * Binds one display to an onPick callback as a no-argument action.
 */
package com.galverex.mobile.ui

import com.galverex.mobile.network.DeviceDto

private class PickDisplayAction(private val onPick: (DeviceDto) -> Unit, private val display: DeviceDto) : () -> Unit {
    override fun invoke() = onPick(display)
}
