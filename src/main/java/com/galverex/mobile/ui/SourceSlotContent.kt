/*
 * Renders the editable body of one slot from a snapshot list. Every edit replaces the element at
 * its index with a copied slot, and that list change drives recomposition. The name, input choice
 * and start and end times are edited here. Day chips and time labels come from helper types whose
 * Content runs in their scope.
 */
package com.galverex.mobile.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galverex.mobile.network.SourceInputItemDto
import com.galverex.mobile.network.SourceSlotDto

/** The card body of one source slot: name, shown inputs, days and time window. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.SourceSlotContent(
    slot: SourceSlotDto,
    index: Int,
    slots: SnapshotStateList<SourceSlotDto>,
    inputs: List<SourceInputItemDto>,
    context: Context,
) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null name shows as empty, and the placeholder counts from one, so index 0 reads
            // "Slot 1". Typed text longer than SLOT_NAME_MAX keeps only its first SLOT_NAME_MAX
            // characters.
            OutlinedTextField(
                value = slot.name.orEmpty(),
                onValueChange = { name -> slots[index] = slots[index].copy(name = name.take(SLOT_NAME_MAX)) },
                label = { Text("Name") },
                placeholder = { Text("Slot ${index + 1}") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            // Every later slot moves down one index, and the next composition passes each its new
            // index.
            TextButton(onClick = { slots.removeAt(index) }) { Text("Remove") }
        }
        Text("Show", style = MaterialTheme.typography.labelMedium)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            InputChips(inputs, slot, index, slots)
        }
        Text("Days", style = MaterialTheme.typography.labelMedium)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            with(SlotDayChips(slot, index, slots)) { Content() }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The picker opens at the slot's current start. Its callback copies slots[index] as it
            // stands when the time arrives, so fields edited meanwhile are kept.
            OutlinedButton(
                onClick = {
                    pickTime(context, slot.start) { time ->
                        slots[index] = slots[index].copy(start = time)
                    }
                },
                modifier = Modifier.weight(1f),
            ) { with(SlotStartLabel(slot)) { Content() } }
            // Works like the start button but for the end time; weight gives both buttons equal
            // shares of the row.
            OutlinedButton(
                onClick = {
                    pickTime(context, slot.end) { time ->
                        slots[index] = slots[index].copy(end = time)
                    }
                },
                modifier = Modifier.weight(1f),
            ) { with(SlotEndLabel(slot)) { Content() } }
        }
    }
}

/** The input chips of a slot: the one picked is the input the slot shows. */
@Composable
private fun InputChips(
    inputs: List<SourceInputItemDto>,
    slot: SourceSlotDto,
    index: Int,
    slots: SnapshotStateList<SourceSlotDto>,
) {
    for (input in inputs) {
        // A chip is selected when its id equals the slot's inputId, and if none match, none is
        // selected. Tapping the selected chip stores the same id again, so a choice can change but
        // not be cleared.
        FilterChip(
            selected = slot.inputId == input.id,
            onClick = { slots[index] = slot.copy(inputId = input.id) },
            label = { Text(input.label) },
        )
    }
}
