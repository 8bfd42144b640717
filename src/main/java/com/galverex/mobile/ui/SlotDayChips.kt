package com.galverex.mobile.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.galverex.mobile.network.SourceSlotDto

/**
 * index must be slot's index in slots. The whole element is replaced with a copy so the state list
 * records the change and redraws the chips.
 */
internal class SlotDayChips(
    private val slot: SourceSlotDto,
    private val index: Int,
    private val slots: SnapshotStateList<SourceSlotDto>,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun FlowRowScope.Content() {
        for ((value, label) in SLOT_DAYS) {
            val active = value in slot.days
            FilterChip(
                selected = active,
                onClick = {
                    // Toggle this day in the slot at position index
                    slots[index] = slot.copy(days = if (active) slot.days - value else slot.days + value)
                },
                label = { Text(label) },
            )
        }
    }
}
