/*
 * Labels one slot's start value inside a row.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.galverex.mobile.network.SourceSlotDto

internal class SlotStartLabel(private val slot: SourceSlotDto) {
    @Composable
    fun RowScope.Content() {
        // Always shows the slot passed when constructed, prefixed with From.
        Text("From ${slot.start}")
    }
}
