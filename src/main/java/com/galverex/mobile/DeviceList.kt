/*
 * Shows devices as a reorderable and filterable list of cards, each with power, source, rename and
 * orientation actions. DeviceList keeps the full ordered list in state: it starts in the caller's
 * order, then is rebuilt from the order saved under "devices". Drags on the filtered view go
 * through movedInFullList to reorder the full list, which is then handed to persistDeviceOrder in
 * a coroutine. Each dialog is driven by a nullable target: setting it opens the dialog, and
 * clearing it closes the dialog.
 */
package com.galverex.mobile

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Power
import androidx.compose.material.icons.filled.PowerOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.prefs.ListOrderStore
import com.galverex.mobile.ui.DeviceFilter
import com.galverex.mobile.ui.DevicePowerDialog
import com.galverex.mobile.ui.ReorderableLazyColumn
import kotlinx.coroutines.launch

/**
 * Applies a move made in a filtered sublist to the full list. Items are matched with equals
 * through remove and indexOf, so only the first of any duplicates is affected. Example: full
 * [A,B,C,D] and shown [A,C,D], moving from 0 to 1. A is removed, leaving [B,C,D]. The anchor C is
 * found at 1, and because the move is downward A goes after it, giving [B,C,A,D].
 */
fun <T> movedInFullList(
    full: List<T>,
    shown: List<T>,
    from: Int,
    to: Int,
): List<T> {
    // Out-of-range indices or a no-op move return the original list object unchanged.
    if (from !in shown.indices || to !in shown.indices || from == to) return full
    val moved = shown[from]
    val anchor = shown[to]
    val next = full.toMutableList()
    next.remove(moved)
    val anchorIdx = next.indexOf(anchor)
    // If the anchor is not in the full list, the move is dropped rather than guessed.
    if (anchorIdx < 0) return full
    // Moving up puts the item before the anchor. Example: shown [A,C,D], moving from 2 to 0. D is
    // removed from [A,B,C,D], the anchor A is at 0, and the result is [D,A,B,C].
    val insertAt = if (from < to) anchorIdx + 1 else anchorIdx
    next.add(insertAt, moved)
    return next
}

/**
 * Renders the device cards and their dialogs. Selection, rename and source are reported through
 * callbacks, while the power action goes through DevicePowerDialog. All dialog state lives in
 * remembered locals, so it is lost when this composable leaves composition.
 */
@Composable
fun DeviceList(
    devices: List<DeviceDto>,
    onDeviceSelected: (DeviceDto) -> Unit,
    onRename: (DeviceDto, String) -> Unit,
    onOrientation: (DeviceDto, String) -> Unit,
    onSourceSchedule: (DeviceDto) -> Unit,
    filter: DeviceFilter = DeviceFilter.ALL,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps only the first devices value. Later lists reach the screen only through the
    // effect below, so the old order stays visible until the effect finishes.
    var orderedDevices by remember { mutableStateOf(devices) }
    // Restarts whenever devices changes. The saved order is merged with the new list by id, so
    // devices added or removed on the server still show up correctly.
    LaunchedEffect(devices) {
        val order = ListOrderStore.loadOrder(ctx, "devices")
        orderedDevices = ListOrderStore.mergeOrder(devices, order) { it.id }
    }
    // Filtering happens after ordering. The indices that ReorderableLazyColumn passes to onMove
    // refer to this filtered list, not to orderedDevices.
    val visibleDevices = orderedDevices.filter { filter.matches(it) }
    var selected by remember { mutableStateOf<DeviceDto?>(null) }
    var renameTarget by remember { mutableStateOf<DeviceDto?>(null) }
    var renameName by remember { mutableStateOf("") }
    var orientationTarget by remember { mutableStateOf<DeviceDto?>(null) }
    var pickOrientation by remember { mutableStateOf("landscape") }
    var powerTarget by remember { mutableStateOf<DeviceDto?>(null) }

    // Only a non-ALL filter gets the empty message. Returning here also skips composing every
    // dialog below, while an empty ALL list falls through to an empty column.
    if (visibleDevices.isEmpty() && filter != DeviceFilter.ALL) {
        Text(
            filter.emptyText,
            modifier = Modifier.padding(24.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
        return
    }

    // The state is assigned before the launch, so persistDeviceOrder receives the reordered list.
    // Cards are keyed by id so that dragging keeps each card's identity.
    ReorderableLazyColumn(
        items = visibleDevices,
        onMove = { from, to ->
            orderedDevices = movedInFullList(orderedDevices, visibleDevices, from, to)
            scope.launch { persistDeviceOrder(ctx, orderedDevices) }
        },
        key = { it.id },
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) { device, dragHandle, _ ->
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(dragHandle)
                    .clickable { onDeviceSelected(device) },
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
            ) {
                Column(Modifier.padding(12.dp)) {
                    Text(device.name, fontWeight = FontWeight.SemiBold)
                    // A null status is displayed as OFFLINE, but its colour comes from the else
                    // branch, not the error colour. A lowercase "online" is shown as written but
                    // coloured as ONLINE.
                    Text(
                        device.status ?: "OFFLINE",
                        style = MaterialTheme.typography.bodySmall,
                        color = when (device.status?.uppercase()) {
                            "ONLINE" -> MaterialTheme.colorScheme.primary
                            "OFFLINE" -> MaterialTheme.colorScheme.error
                            else -> MaterialTheme.colorScheme.onSurfaceVariant
                        },
                    )
                    if (device.currentContentName != null) {
                        Text(
                            "Now: ${device.currentContentName}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Row(Modifier.fillMaxWidth().padding(top = 6.dp)) {
                        if (device.canTogglePower) {
                            // Only an explicit false counts as off; a null screenOn is shown as
                            // on.
                            val displayOn = device.screenOn != false
                            IconButton(
                                onClick = { powerTarget = device },
                                modifier = Modifier.size(44.dp),
                            ) {
                                Icon(
                                    if (displayOn) Icons.Default.Power else Icons.Default.PowerOff,
                                    contentDescription = if (displayOn) "Display on" else "Display off",
                                    tint = if (displayOn) MaterialTheme.colorScheme.primary
                                    else MaterialTheme.colorScheme.error,
                                )
                            }
                        }
                        // Each action button is at least 48dp high and wide.
                        androidx.compose.material3.TextButton(
                            onClick = { onSourceSchedule(device) },
                            modifier = Modifier.height(48.dp).defaultMinSize(minWidth = 48.dp),
                        ) { Text("Source") }
                        // The name is filled in before the target is set, so the dialog opens
                        // showing the current name.
                        androidx.compose.material3.TextButton(
                            onClick = {
                                renameName = device.name
                                renameTarget = device
                            },
                            modifier = Modifier.height(48.dp).defaultMinSize(minWidth = 48.dp),
                        ) { Text("Rename") }
                        // The picker starts at the device's stored orientation, or at landscape
                        // when there is none.
                        androidx.compose.material3.TextButton(
                            onClick = {
                                pickOrientation = device.orientation ?: "landscape"
                                orientationTarget = device
                            },
                            modifier = Modifier.height(48.dp).defaultMinSize(minWidth = 48.dp),
                        ) { Text("Orientation") }
                    }
                }
            }
    }

    // turnOn is true only when screenOn is explicitly false, so a device with unknown state is
    // offered a turn-off. DevicePowerDialog clears the target through onDone.
    powerTarget?.let { device ->
        DevicePowerDialog(
            deviceId = device.id,
            deviceName = device.name,
            turnOn = device.screenOn == false,
            onDone = { powerTarget = null },
        )
    }

    // Pairs each stored orientation value with its label; the values match those handled by
    // orientationDisplayLabel.
    val orientationOptions = listOf(
        "landscape" to "Landscape",
        "portrait" to "Portrait",
        "reverse_landscape" to "Reverse Landscape",
        "reverse_portrait" to "Reverse Portrait",
    )

    // Save with a blank name does nothing and leaves the dialog open. Otherwise the name is
    // trimmed, passed to onRename, and the dialog closes.
    renameTarget?.let { device ->
        AlertDialog(
            onDismissRequest = { renameTarget = null },
            title = { Text("Rename device") },
            text = {
                OutlinedTextField(
                    value = renameName,
                    onValueChange = { renameName = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Name") },
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    if (renameName.isNotBlank()) {
                        onRename(device, renameName.trim())
                        renameTarget = null
                    }
                }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { renameTarget = null }) { Text("Cancel") } },
        )
    }

    // showOrientationSupport turns the orientation flow into its second stage: the picker hides
    // and the notice shows.
    var orientationPending by remember { mutableStateOf(false) }
    var showOrientationSupport by remember { mutableStateOf(false) }

    // The picker is shown only while neither flag is set, so the picker and the notice never
    // appear together.
    orientationTarget?.let { device ->
        if (!orientationPending && !showOrientationSupport) {
            AlertDialog(
                onDismissRequest = { orientationTarget = null },
                title = {
                    Text("Device orientation")
                },
                text = {
                    Column {
                        orientationOptions.forEach { (value, label) ->
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { pickOrientation = value }
                                    .padding(vertical = 4.dp),
                            ) {
                                RadioButton(
                                    selected = pickOrientation == value,
                                    onClick = { pickOrientation = value },
                                )
                                Text(label, Modifier.padding(start = 4.dp))
                            }
                        }
                    }
                },
                confirmButton = {
                    TextButton(onClick = {
                        if (pickOrientation != device.orientation) {
                            // A choice that differs from the stored value opens the notice instead
                            // of changing the device. If the stored orientation is null, the
                            // picker defaults to "landscape", which never equals null, so OK
                            // always leads to the notice in that case.
                            showOrientationSupport = true
                        }
                        if (pickOrientation == device.orientation) {
                            // Confirming the unchanged value simply closes the flow.
                            orientationTarget = null
                        }
                    }) { Text("OK") }
                },
                dismissButton = {
                    TextButton(onClick = { orientationTarget = null }) { Text("Cancel") }
                },
            )
        }
        // Dismissing the notice or pressing OK clears both the flag and the target, which ends the
        // whole orientation flow.
        if (showOrientationSupport) {
            AlertDialog(
                onDismissRequest = {
                    showOrientationSupport = false
                    orientationTarget = null
                },
                title = { Text("Device orientation isn't supported yet") },
                text = {
                    Text(
                        "Orientation must be set on the device. Open the device synced with this " +
                            "account and change its mode in Settings › Preferences › Orientation, " +
                            "then reopen this dialog to confirm the new mode."
                    )
                },
                confirmButton = {
                    TextButton(onClick = {
                        showOrientationSupport = false
                        orientationTarget = null
                    }) { Text("OK") }
                },
            )
        }
    }
}

/**
 * Any value that is not recognised, including "landscape" itself, is labelled Landscape, which
 * matches the picker's default.
 */
fun orientationDisplayLabel(value: String): String = when (value) {
    "portrait" -> "Portrait"
    "reverse_portrait" -> "Reverse Portrait"
    "reverse_landscape" -> "Reverse Landscape"
    else -> "Landscape"
}
