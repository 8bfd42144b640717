/*
 * Labels one slot's end value inside a row.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.galverex.mobile.network.SourceSlotDto

internal class SlotEndLabel(private val slot: SourceSlotDto) {
    @Composable
    fun RowScope.Content() {
        // Always shows the slot passed when constructed.
        Text("To ${slot.end}")
    }
}
