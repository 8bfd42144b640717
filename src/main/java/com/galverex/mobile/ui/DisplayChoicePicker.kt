/*
 * Builds a "target displays" picker from a shared list holder and a caller-owned choice object.
 * rememberDisplayLists keeps one DisplayLists across recompositions and fills its device and group
 * lists in a background effect. DisplayChoicePicker reads those lists to draw mode chips and
 * checkbox rows, and writes the user's picks straight into the DisplayChoice it is given rather
 * than reporting them through callbacks. CheckRow draws each selectable row, and hexColor turns
 * colour strings into Compose colours.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.galverex.mobile.network.ApiClient

// ----- "Target displays" picker -----------------------------------------
//
// A mode selector (All / groups / devices) plus the matching multi-select.

@Composable
fun rememberDisplayLists(): DisplayLists {
    val lists = remember { DisplayLists() }
    // The Unit key means the fetch runs once when this call enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        val api = ApiClient.create()
        // Each fetch is independent and best-effort.
        lists.devices = runCatching { api.devices().data }.getOrNull() ?: emptyList()
        lists.groups  = runCatching { api.listGroups().data }.getOrNull() ?: emptyList()
        // This is set even when both fetches failed and left empty lists, so it marks that loading
        // finished, not that it succeeded.
        lists.loaded = true
    }
    return lists
}

@Composable
fun DisplayChoicePicker(choice: DisplayChoice, lists: DisplayLists) {
    val usable = lists.usable
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Displays", style = MaterialTheme.typography.labelLarge)

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(
                selected = choice.mode == DisplayChoice.Mode.ALL,
                onClick = { choice.mode = DisplayChoice.Mode.ALL },
                label = { Text("All (${usable.size})") },
            )
            // When there are no groups this chip is hidden, but a mode already set to GROUPS
            // stays, and the GROUPS branch then draws no rows.
            if (lists.groups.isNotEmpty()) {
                FilterChip(
                    selected = choice.mode == DisplayChoice.Mode.GROUPS,
                    onClick = { choice.mode = DisplayChoice.Mode.GROUPS },
                    label = { Text("Groups") },
                )
            }
            FilterChip(
                selected = choice.mode == DisplayChoice.Mode.DEVICES,
                onClick = { choice.mode = DisplayChoice.Mode.DEVICES },
                label = { Text("Devices") },
            )
        }

        when (choice.mode) {
            DisplayChoice.Mode.ALL -> { /* nothing to choose */ }

            // Each row's check state comes from whether the group id is in choice.groupIds, and
            // toggling it adds or removes that id.
            DisplayChoice.Mode.GROUPS -> lists.groups.forEach { g ->
                CheckRow(
                    label = "${g.name} (${g.deviceCount})",
                    checked = g.id in choice.groupIds,
                    onChange = { checked ->
                        if (checked) choice.groupIds.add(g.id) else choice.groupIds.remove(g.id)
                    },
                )
            }

            // This branch lists only usable, the same collection counted on the All chip, not
            // every fetched device.
            DisplayChoice.Mode.DEVICES -> if (usable.isEmpty()) {
                Text("No activated displays.", style = MaterialTheme.typography.bodySmall)
            } else {
                usable.forEach { d ->
                    CheckRow(
                        label = d.name,
                        checked = d.id in choice.deviceIds,
                        onChange = { checked ->
                            if (checked) choice.deviceIds.add(d.id) else choice.deviceIds.remove(d.id)
                        },
                    )
                }
            }
        }
    }
}

@Composable
fun CheckRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onChange(!checked) }
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = checked, onCheckedChange = onChange)
        Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
    }
}

// ----- shared display helpers -------------------------------------------

/** Parses a "#RRGGBB" string into an opaque [Color], or uses [fallback] (ARGB) when it doesn't match. */
fun hexColor(hex: String?, fallback: Long = 0xFFFFFFFF): Color {
    // A null input becomes an empty string, which never matches and so yields the fallback.
    val m = Regex("^#([0-9a-fA-F]{6})$").find(hex?.trim() ?: "")
    // For example "#1A2B3C" gives 0x1A2B3C, and OR-ing in the alpha byte makes 0xFF1A2B3C. A short
    // form such as "#FFF" does not match and gets the fallback instead.
    return Color(if (m != null) m.groupValues[1].toLong(16) or 0xFF000000 else fallback)
}
