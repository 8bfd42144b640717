/*
 * Renders one power schedule as a padded column: its name, a weekly summary, off mode and display
 * scope, closed dates, an off-now notice, and then either a read-only note or a row of controls.
 * None of the controls change the schedule here. Edit, Reset and Delete only store this dto in the
 * caller's editing, resetting or deleting state, and the switch launches switchSchedule in the
 * given scope.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.galverex.mobile.network.PowerScheduleDto
import com.galverex.mobile.network.PowerScheduleOptionsDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun PowerScheduleItemContent(
    dto: PowerScheduleDto,
    opts: PowerScheduleOptionsDto?,
    scope: CoroutineScope,
    toast: (String) -> Unit,
    reload: MutableIntState,
    editing: MutableState<PowerScheduleDto?>,
    resetting: MutableState<PowerScheduleDto?>,
    deleting: MutableState<PowerScheduleDto?>,
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(dto.name, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(powerWeekSummary(dto.week), style = MaterialTheme.typography.bodySmall)
        // Falls back to the raw mode id when the options don't list a label for it
        val modeLabel = opts?.offModes?.firstOrNull { it.id == dto.offMode }?.label ?: dto.offMode
        // When allDisplays is false, a null deviceCount counts as 0, and null or empty deviceNames
        // add nothing. For example, a count of 2 with names A and B gives the plural text followed
        // by " (A, B)".
        val displaysLabel = if (dto.allDisplays) "All displays"
        else "${plural(dto.deviceCount ?: 0, "display")}${dto.deviceNames.orEmpty().takeIf { it.isNotEmpty() }?.joinToString(", ", " (", ")") ?: ""}"
        Text("$modeLabel · $displaysLabel", style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)

        // A null or empty closedDates list shows no line at all.
        dto.closedDates?.takeIf { it.isNotEmpty() }?.let {
            Text("Closed: ${it.joinToString(", ")}", style = MaterialTheme.typography.bodySmall)
        }
        // The notice needs both enabled and offNow; a null onAt drops the "on at" part.
        if (dto.enabled && dto.offNow) {
            val at = dto.onAt?.let { " · on at ${clockOf(it)}" } ?: ""
            Text("Off now$at", color = Color(0xFFF59E0B), style = MaterialTheme.typography.bodySmall)
        }
        // A readOnly schedule gets no switch or buttons, so it cannot be toggled, edited, reset or
        // deleted from this item.
        if (dto.readOnly) {
            Text("Set up by GalveRex", style = MaterialTheme.typography.bodySmall)
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The switch always shows dto.enabled and never flips locally; a toggle only
                // launches switchSchedule with toast and reload, so the switch changes
                // once a new dto is shown.
                Switch(dto.enabled, onCheckedChange = { on -> scope.launch { switchSchedule(dto, on, toast, reload) } })
                // This composable only sets these states and never clears them; the caller must
                // read and reset them.
                TextButton(onClick = { editing.value = dto }) { Text("Edit") }
                TextButton(onClick = { resetting.value = dto }) { Text("Reset to default") }
                TextButton(onClick = { deleting.value = dto }) { Text("Delete") }
            }
        }
    }
}
