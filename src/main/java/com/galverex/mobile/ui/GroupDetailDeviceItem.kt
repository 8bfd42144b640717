/*
 * Renders one device entry of a lazy list as a full-width clickable Card, where the slot index
 * picks the DeviceDto from items. Tapping the card runs a DeviceOpenAction built from onOpenDevice
 * and that device. The action is kept in the composer's remembered slot and rebuilt only when one
 * of those two inputs changes. The card body comes from DeviceCardContent for the same device.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import com.galverex.mobile.network.DeviceDto
import kotlin.jvm.internal.Lambda

class GroupDetailDeviceItem(private val items: List<DeviceDto>?, private val onOpenDevice: Function1<DeviceDto?, Unit>?) : Lambda<Unit>(4), Function4<LazyItemScope?, Int, Composer?, Int, Unit> {
    override fun invoke(scope: LazyItemScope?, index: Int, composer: Composer?, changed: Int) {
        var dirty = changed
        sourceInformation(composer!!, "C152@7074L22:LazyDsl.kt#428nma")
        // When the caller leaves the scope bits of changed at zero, the composer is asked, and
        // dirty records 4 if the scope changed or 2 if it is the same; the index bits work the
        // same way with 32 or 16.
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The item is skipped only when scope gives 2, index gives 16, bit 0x80 came set in
        // changed and bit 0 is clear (2 + 16 + 128 = 146), and the composer reports skipping.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -632812321,
                dirty,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
            )
        }
        // Throws if items is null or if index is outside its range.
        val device = items!!.get(index)
        composer.startReplaceGroup(1227746703)
        val fillModifier = Modifier.fillMaxWidth()
        composer.startReplaceGroup(-237489309)
        val inputsChanged = composer.changed(onOpenDevice) or composer.changedInstance(device)
        var openAction = composer.rememberedValue()
        // The slot is empty on first composition, so the action is always built then.
        if (inputsChanged || openAction === Composer.Empty) {
            openAction = DeviceOpenAction(onOpenDevice, device)
            composer.updateRememberedValue(openAction)
        }
        composer.endReplaceGroup()
        // Card for one device; tapping it opens the device.
        Card(
            modifier = fillModifier.clickable(onClick = openAction as () -> Unit),
            content = rememberComposableLambda(
                1952128844,
                true,
                DeviceCardContent(device)
            ) as @Composable ColumnScope.() -> Unit
        )
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
