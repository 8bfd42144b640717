/*
 * Renders the body of one display-widget card inside a parent column, with a 72dp preview box on
 * the left and a weighted text column on the right. The preview and the summary lines are derived
 * only from the widget DTO and the optional options DTO. The enable switch works through the
 * caller's coroutine scope, toast callback and reload counter, and Edit and Delete only write the
 * widget into the editing and deleting state holders they are given.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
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

import com.galverex.mobile.network.DisplayWidgetDto
import com.galverex.mobile.network.DisplayWidgetOptionsDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Card body for one display widget: preview, summary lines and, unless read-only, the controls. */
@Composable
internal fun ColumnScope.WidgetCardContent(
    w: DisplayWidgetDto,
    opts: DisplayWidgetOptionsDto?,
    scope: CoroutineScope,
    toast: (String) -> Unit,
    reload: MutableIntState,
    editing: MutableState<DisplayWidgetDto?>,
    deleting: MutableState<DisplayWidgetDto?>,
) {
    Row(
        Modifier.padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .size(72.dp)
                .background(Color(0xFF1F2937), RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The clock face needs both the "clock" kind and a non-null clock. A clock-kind widget
            // whose clock is null falls back to the picture branch and uses imageUrl.
            if (w.kind == "clock" && w.clock != null) {
                ClockFace(w.clock, 12f)
            } else {
                // Opacity is treated as a percent and scaled to a fraction, so 40 becomes 0.4f.
                RemotePicture(
                    w.imageUrl,
                    Modifier.size(64.dp),
                    w.opacity / 100f,
                )
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(w.name, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Unlike the preview, this label checks only the kind, so a clock-kind widget with a
            // null clock is still labelled "Clock".
            val display = (if (w.kind == "clock") "Clock" else "Picture")
            // The options lists may be null when opts is null, and they are still passed to
            // labelOf. The opacity suffix appears only below 100, so opacity 40 adds " · 40%".
            Text(
                "$display · ${labelOf(opts?.positions, w.position)} · ${labelOf(opts?.sizes, w.size)}" +
                    if (w.opacity < 100) " · ${w.opacity}%" else "",
                style = MaterialTheme.typography.bodySmall,
            )
            val count = w.deviceCount ?: 0
            // A null or empty name list yields "", while ["Lobby", "Hall"] yields " (Lobby,
            // Hall)".
            val names = (w.deviceNames ?: emptyList()).takeIf { it.isNotEmpty() }?.joinToString(", ", " (", ")") ?: ""
            // When allDisplays is set, it overrides the count and the names. Otherwise a null
            // deviceCount counts as 0.
            val targetLine = if (w.allDisplays) "All displays" else "${plural(count, "display")}$names"
            Text(targetLine, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Read-only widgets get a fixed attribution line and no controls.
            if (w.readOnly) {
                Text("Set up by GalveRex", style = MaterialTheme.typography.bodySmall)
            } else {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Switch(
                        checked = w.enabled,
                        onCheckedChange = { scope.launch { applyWidgetEnabled(w, it, toast, reload) } },
                    )
                    // Neither button opens anything itself; each only records this widget in the
                    // state holder passed in.
                    TextButton(onClick = { editing.value = w }) { Text("Edit") }
                    TextButton(onClick = { deleting.value = w }) { Text("Delete") }
                }
            }
        }
    }
}
