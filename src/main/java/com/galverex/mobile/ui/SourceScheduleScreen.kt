/*
 * Shows and edits a display's schedule of input sources. A loop in LaunchedEffect fetches the
 * server view every ten seconds and feeds the info card and the list of inputs. The time slots are
 * edited in a local Compose list, which fillForm fills from the server only on the first
 * successful load, so polling never overwrites edits in progress. Save and Reset refill the form
 * from a fresh fetch, and Rename only refreshes the view. One shared busy flag disables the
 * actions while any of these requests runs.
 */
package com.galverex.mobile.ui

import android.app.TimePickerDialog
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.RenameSourceInputRequest
import com.galverex.mobile.network.SaveSourceScheduleRequest
import com.galverex.mobile.network.SourceInputItemDto
import com.galverex.mobile.network.SourceScheduleViewDto
import com.galverex.mobile.network.SourceSlotDto
import com.galverex.mobile.network.parseApiError
import java.time.Instant
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Day numbers run from 1 for Mon to 6 for Sat, and Sun is 0, so the list is ordered Monday first
 * while Sunday keeps number 0; the default new slot's days 1..5 are Mon to Fri.
 */
internal val SLOT_DAYS = listOf(1 to "Mon", 2 to "Tue", 3 to "Wed", 4 to "Thu", 5 to "Fri", 6 to "Sat", 0 to "Sun")

internal const val SLOT_NAME_MAX = 40
/**
 * The rename field is cut to this length on every edit with take, so longer pasted text is
 * truncated rather than rejected.
 */
private const val INPUT_NAME_MAX = 30
/**
 * The delay starts after each fetch ends, so the real period is the fetch time plus ten seconds.
 */
private val REFRESH_MS = 10_000L

// HH:mm of an ISO instant, prefixed with the weekday when it is not today; empty if it can't be parsed.
private fun untilText(iso: String): String = runCatching {
    // Any parse failure throws inside runCatching and yields the empty string, which DisplayInfo
    // treats as "no until line".
    val millis = Instant.parse(iso).toEpochMilli()
    // Calendar uses the device's default time zone, so the HH:mm shown is local time.
    val cal = Calendar.getInstance()
    cal.timeInMillis = millis
    val now = Calendar.getInstance()
    val hm = String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
    // Both day-of-year and year are compared, so the same calendar day in another year still gets
    // the weekday prefix.
    if (cal.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR) || cal.get(Calendar.YEAR) != now.get(Calendar.YEAR))
        // Calendar's DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so minus 1 indexes this
        // Sunday-first list; Wednesday is 4, which gives index 3 and "Wed".
        listOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")[cal.get(Calendar.DAY_OF_WEEK) - 1] + " " + hm
    else hm
}.getOrDefault("")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SourceScheduleScreen(deviceId: String, deviceName: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The toast lambda is remembered per context, so every recomposition reuses the same function.
    val toast = remember(context) { { msg: String -> Toast.makeText(context, msg, Toast.LENGTH_LONG).show() } }

    // Last view the server returned; it stays null until the first load succeeds, and a later
    // failure keeps it.
    var view by remember { mutableStateOf<SourceScheduleViewDto?>(null) }
    // This is only displayed while view is still null.
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // A snapshot state list, so add and clear here or in the slot cards trigger recomposition.
    val slots = remember { mutableStateListOf<SourceSlotDto>() }
    // Local value of the "follow this schedule" switch; it is sent with every save.
    var enabled by remember { mutableStateOf(true) }
    var formFilled by remember { mutableStateOf(false) } // le formulaire n'est rempli qu'une fois
    var busy by remember { mutableStateOf(false) }
    var confirmReset by remember { mutableStateOf(false) }
    // A non-null value opens the rename dialog for that input.
    var rename by remember { mutableStateOf<SourceInputItemDto?>(null) }
    var renameText by remember { mutableStateOf("") }

    // Keyed on deviceId, the loop restarts for a new device and is cancelled when the screen
    // leaves composition, with delay as its suspension point.
    LaunchedEffect(deviceId) {
        while (true) {
            // A successful call with null data leaves every state unchanged.
            runCatching { ApiClient.create().getSourceSchedule(deviceId).data }.onSuccess { loaded ->
                if (loaded != null) {
                    view = loaded
                    errorMessage = null
                    if (!formFilled) {
                        // The setters are passed as lambdas because the delegated state variables
                        // can't be handed to fillForm directly.
                        fillForm(slots, { enabled = it }, { formFilled = it }, loaded)
                    }
                }
            }.onFailure { e ->
                if (view == null) errorMessage = e.parseApiError()
            }
            delay(REFRESH_MS)
        }
    }

    // A local snapshot of view, so the null check below smart-casts it for the rest of this
    // composition.
    val current = view
    val inputs = current?.inputs ?: emptyList()
    // Save needs at least one slot, each with an input and at least one day, and no running
    // request; a single slot with no days disables it.
    val canSave = slots.isNotEmpty() && slots.all { s -> s.inputId.isNotBlank() && s.days.isNotEmpty() } && !busy

    Scaffold(topBar = {
        TopAppBar(title = { DeviceNameTitle(deviceName) }, navigationIcon = { BackIconButton(onBack) })
    }) { inner ->
        Column(Modifier.fillMaxSize().padding(inner).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            when {
                // The error replaces the spinner only when nothing has ever loaded.
                current == null && errorMessage != null -> Text(errorMessage ?: "", color = MaterialTheme.colorScheme.error)
                current == null -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) { CircularProgressIndicator() }
                else -> {
                    Card(Modifier.fillMaxWidth()) {
                        DisplayInfo(current, inputs)
                    }
                    // With no inputs, the slot editor, Save and Reset are not shown at all,
                    // because they sit in the else branch.
                    if (inputs.isEmpty()) {
                        Text("This display has no other input source.", style = MaterialTheme.typography.bodyMedium)
                    } else {
                        // La liste des inputs de CE display, renommable sur place
                        Text("This display's inputs", style = MaterialTheme.typography.labelLarge)
                        for (input in inputs) {
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(input.label, style = MaterialTheme.typography.bodyMedium)
                                    // A null or false connected value both add nothing.
                                    val connected = if (input.connected == true) "cable connected" else null
                                    // The default label and the connection note are joined by a
                                    // middle dot; when both are absent, no second line is drawn.
                                    val tech = listOfNotNull(input.defaultLabel, connected)
                                    if (tech.isNotEmpty()) Text(tech.joinToString(" \u00b7 "), style = MaterialTheme.typography.bodySmall)
                                }
                                // Prefills the dialog with the current label only when the input
                                // has a defaultLabel; otherwise the field starts empty and shows
                                // the placeholder.
                                TextButton(
                                    onClick = {
                                        renameText = if (input.defaultLabel != null) input.label else ""
                                        rename = input
                                    },
                                    enabled = !busy
                                ) { Text("Rename") }
                            }
                        }

                        // Each card gets the whole slots list and its own index, together with the
                        // inputs and the context.
                        slots.forEachIndexed { index, slot ->
                            Card(Modifier.fillMaxWidth()) { SourceSlotContent(slot, index, slots, inputs, context) }
                        }
                        // inputs is non-empty in this branch, so first() can't throw; the new slot
                        // is Mon–Fri 10:00–12:00 on the first input, and adding stops at
                        // current.maxSlots.
                        OutlinedButton(onClick = {
                            slots.add(SourceSlotDto(inputId = inputs.first().id, days = listOf(1, 2, 3, 4, 5), start = "10:00", end = "12:00"))
                        }, enabled = slots.size < current.maxSlots, modifier = Modifier.fillMaxWidth()) { Text("Add time slot") }

                        // The switch appears only once the server has a schedule; before that,
                        // enabled keeps its value, which is true from fillForm's default.
                        if (current.schedule != null) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Switch(checked = enabled, onCheckedChange = { enabled = it })
                                Text("Follow this schedule (off = keep the slots, show the GalveRex player)",
                                    style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(start = 8.dp))
                            }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            if (current.schedule != null) {
                                OutlinedButton(onClick = { confirmReset = true }, enabled = !busy, modifier = Modifier.weight(1f)) { Text("Reset") }
                            }
                            Button(
                                onClick = {
                                    busy = true
                                    scope.launch {
                                        // slots.toList() sends a copy, so later edits don't change
                                        // the request being built; after success, a refetch
                                        // replaces both the view and the form.
                                        runCatching { ApiClient.create().saveSourceSchedule(deviceId, SaveSourceScheduleRequest(slots.toList(), enabled)) }
                                            .onSuccess { toast("Source time save (active within a minute).")
                                                // Refetches the server state and refills the form
                                                // from it; if the refetch fails, the previous view
                                                // and the saved form are kept.
                                                runCatching { ApiClient.create().getSourceSchedule(deviceId).data }.getOrNull()
                                                    ?.let { v -> view = v; fillForm(slots, { enabled = it }, { formFilled = it }, v) } }
                                            .onFailure { toast(it.parseApiError()) }
                                        // This runs after success and after failure alike, so the
                                        // buttons come back either way.
                                        busy = false
                                    }
                                },
                                enabled = canSave,
                                modifier = Modifier.weight(1f)
                            ) {
                                if (busy) CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.height(18.dp)) else Text("Save")
                            }
                        }
                    }
                }
            }
        }
    }

    // Rename d'un input (vide = le vrai nom du display)
    val target = rename
    if (target != null) {
        // The input's default label, or its current label when it has none, titles the dialog and
        // serves as the placeholder.
        val ownLabel = target.defaultLabel ?: target.label
        AlertDialog(onDismissRequest = { rename = null },
            title = { Text("Rename $ownLabel") },
            text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = renameText, onValueChange = { renameText = it.take(INPUT_NAME_MAX) },
                    singleLine = true, placeholder = { Text(ownLabel) }, modifier = Modifier.fillMaxWidth())
                Text("Leave it empty to use the display's own name.", style = MaterialTheme.typography.bodySmall)
            } },
            confirmButton = { TextButton(onClick = {
                busy = true
                val name = renameText.trim()
                scope.launch {
                    // A blank name is sent as null, which the dialog text describes as using the
                    // display's own name.
                    runCatching { ApiClient.create().renameSourceInput(deviceId, RenameSourceInputRequest(target.id, if (name.isBlank()) null else name)) }
                        .onSuccess { toast("Input renamed (visible in the pin list within a minute).")
                            // If the refetch fails, the old view stays; the slot form is never
                            // refilled here, so unsaved slot edits survive a rename.
                            view = runCatching { ApiClient.create().getSourceSchedule(deviceId).data }.getOrNull() ?: view }
                        .onFailure { toast(it.parseApiError()) }
                    // The dialog closes whether or not the rename succeeded.
                    rename = null; busy = false
                }
            }, enabled = !busy) { Text("Save") } },
            dismissButton = { TextButton(onClick = { rename = null }) { Text("Cancel") } }
        )
    }

    if (confirmReset) {
        AlertDialog(onDismissRequest = { confirmReset = false },
            title = { Text("Reset the source schedule?") },
            text = { Text("All time slots of $deviceName are removed and the GalveRex player shows " +
                "all the time (within about 30 seconds).") },
            confirmButton = { TextButton(onClick = {
                confirmReset = false; busy = true
                scope.launch {
                    // Reset runs only after the confirm dialog, which clears confirmReset before
                    // the request starts.
                    runCatching { ApiClient.create().resetSourceSchedule(deviceId) }
                        .onSuccess { toast("Source schedule reset.")
                            // fresh is kept apart from view so that the form is refilled only from
                            // a real refetch, never from the stale view.
                            val fresh = runCatching { ApiClient.create().getSourceSchedule(deviceId).data }.getOrNull()
                            view = fresh ?: view
                            // The form is emptied and enabled set back to true before refilling it
                            // from the refetched view, if the refetch gave one.
                            slots.clear(); enabled = true
                            // When the refetch fails, the form stays empty with enabled set to
                            // true.
                            fresh?.let { v -> fillForm(slots, { enabled = it }, { formFilled = it }, v) } }
                        .onFailure { toast(it.parseApiError()) }
                    busy = false
                }
            }) { Text("Reset") } },
            dismissButton = { TextButton(onClick = { confirmReset = false }) { Text("Cancel") } }
        )
    }
}

/** The top bar's title: the display's name. */
@Composable
private fun DeviceNameTitle(deviceName: String) {
    // Long names are kept to one line and end with an ellipsis.
    Text(deviceName, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/** What the display shows now (an input or the player) and until when, and who set the schedule up. */
@Composable
private fun DisplayInfo(view: SourceScheduleViewDto, inputs: List<SourceInputItemDto>) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        val now = view.now
        // The label comes from now.label, then a lookup of now.inputId, then currentSourceInputId;
        // with now null and currentSourceInputId "app", it reads "GalveRex Player".
        Text("Showing now: " + (now?.label ?: labelOf(inputs, now?.inputId ?: view.currentSourceInputId)),
            style = MaterialTheme.typography.titleSmall)
        // "until" is shown only when now.until exists and untilText could parse it.
        now?.until?.let { untilText(it) }?.takeIf { it.isNotEmpty() }?.let {
            Text("until $it", style = MaterialTheme.typography.bodySmall)
        }
        view.schedule?.createdByName?.let {
            Text("Schedule set up by $it", style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** (Re)remplit le formulaire depuis l'état serveur. */
private fun fillForm(slots: MutableList<SourceSlotDto>, setEnabled: (Boolean) -> Unit,
                     setFilled: (Boolean) -> Unit, view: SourceScheduleViewDto) {
    // Clearing first makes each fill replace the form instead of appending to it.
    slots.clear()
    // Each slot is rebuilt from its inputId, days, start, end and name; a view with no schedule
    // leaves the list empty.
    view.schedule?.slots?.forEach { s ->
        slots.add(SourceSlotDto(inputId = s.inputId, days = s.days, start = s.start, end = s.end, name = s.name))
    }
    // With no schedule, or no enabled value, the switch defaults to on.
    setEnabled(view.schedule?.enabled ?: true)
    // Once this is set, the polling loop stops refilling the form.
    setFilled(true)
}

/**
 * Returns a display label for an input id.
 */
private fun labelOf(inputs: List<SourceInputItemDto>, id: String?): String {
    // A null id and the id "app" both stand for the player.
    if (id == null || id == "app") return "GalveRex Player"
    // An id not among the inputs is shown raw; "hdmi9" with no match returns "hdmi9".
    return inputs.firstOrNull { it.id == id }?.label ?: id
}

/**
 * Opens a 24-hour time picker at the given "HH:mm" and reports the chosen time in the same form.
 */
internal fun pickTime(context: Context, value: String, onChange: (String) -> Unit) {
    // A missing or non-numeric part falls back to 10 for the hour and 0 for the minute, so ""
    // opens at 10:00 and "7:x" at 07:00.
    val h = value.split(":").getOrNull(0)?.toIntOrNull() ?: 10
    val m = value.split(":").getOrNull(1)?.toIntOrNull() ?: 0
    // Locale.ROOT keeps ASCII digits whatever the device locale; hour 9 and minute 5 become
    // "09:05".
    TimePickerDialog(context, { _, hour, minute -> onChange(String.format(Locale.ROOT, "%02d:%02d", hour, minute)) }, h, m, true).show()
}
