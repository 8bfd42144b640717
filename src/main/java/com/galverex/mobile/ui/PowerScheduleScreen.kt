/*
 * Lists the power schedules from the API and edits one in a full-screen form that replaces the
 * list. PowerScheduleScreen loads schedules and options in a LaunchedEffect keyed on a reload
 * counter. Every successful create, save, toggle, reset or delete bumps that counter, so the list
 * is fetched again rather than patched locally. PowerScheduleForm works on a seven-entry week
 * indexed Sunday to Saturday, where DAYS maps each index to its Monday-first display order and
 * label. powerWeekSummary renders that same structure as text on each card. The form can open only
 * once options have loaded, because its off modes and closed-date limit come from them.
 */
package com.galverex.mobile.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.PowerDayDto
import com.galverex.mobile.network.PowerScheduleDto
import com.galverex.mobile.network.PowerScheduleOptionsDto
import com.galverex.mobile.network.SavePowerScheduleRequest
import com.galverex.mobile.network.parseApiError
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.launch

// Power schedules: the list of schedules and the form editing one (weekly
// opening hours, closed dates, off mode and the displays it covers).

private val DAYS: List<Pair<Int, String>> = listOf(
    1 to "Mon",
    2 to "Tue",
    3 to "Wed",
    4 to "Thu",
    5 to "Fri",
    6 to "Sat",
    0 to "Sun",
)

/**
 * Starting hours for a newly opened day and for every weekday of a new schedule, in the "HH:mm"
 * strings the time pickers read and write.
 */
private val DEFAULT_DAY = PowerDayDto("09:00", "21:00")
/**
 * Index 0 is Sunday, so a new schedule starts closed on Sunday and open 09:00–21:00 Monday to
 * Saturday, with the seven entries the form's indexing needs.
 */
private val DEFAULT_WEEK: List<PowerDayDto?> = listOf(null) + List(6) { DEFAULT_DAY }

// on == off marks an all-day entry.
private fun PowerDayDto.isAllDay(): Boolean = on == off

// Human summary of a week. `week` is indexed Sun..Sat; a null entry is a
// closed day. Consecutive days sharing the same hours collapse into one range.
fun powerWeekSummary(week: List<PowerDayDto?>): String {
    // Any size other than seven yields an empty string, which is what a schedule with a null week
    // produces on its card, since DAYS indexes 0..6 directly.
    if (week.size != 7) return ""
    val parts = mutableListOf<String>()
    var i = 0
    // Walks DAYS in display order, Monday first and Sunday last, so Sunday never merges with
    // Monday into one range.
    while (i < DAYS.size) {
        val day = week[DAYS[i].first]
        var j = i
        // Extends j while the next day's entry equals this one under ==, so closed (null) days
        // group together too. Example: Mon–Fri 09:00–21:00, Sat 10:00–18:00, Sun null gives
        // "Mon–Fri 09:00–21:00 · Sat 10:00–18:00 · Sun closed".
        while (j + 1 < DAYS.size && week[DAYS[j + 1].first] == day) j++
        val label = if (i == j) {
            DAYS[i].second
        } else {
            "${DAYS[i].second}–${DAYS[j].second}"
        }
        parts.add(
            if (day == null) "$label closed"
            else if (day.isAllDay()) "$label all day"
            else "$label ${day.on}–${day.off}",
        )
        // Resumes after the last day absorbed into the range, so each day is reported exactly
        // once.
        i = j + 1
    }
    return parts.joinToString(" · ")
}

// ISO instant to the local "HH:mm"; empty when it can't be parsed.
internal fun clockOf(iso: String): String = runCatching {
    val cal = Calendar.getInstance()
    cal.timeInMillis = Instant.parse(iso).toEpochMilli()
    "%02d:%02d".format(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
}.getOrDefault("")

// "yyyy-MM-dd" to a readable date ("Fri 25 Dec 2026"); the text as it came when it can't be parsed.
private fun formatDateTime(iso: String): String = runCatching {
    LocalDate.parse(iso).format(DateTimeFormatter.ofPattern("EEE d MMM yyyy"))
}.getOrDefault(iso)

/**
 * Holds all list state itself. The early return below swaps the whole screen for the form, so the
 * list's Scaffold and dialogs are not composed while editing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PowerScheduleScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Runs the toggle, reset and delete requests, which outlive the click but are cancelled if the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    var schedules by remember { mutableStateOf<List<PowerScheduleDto>>(emptyList()) }
    var options by remember { mutableStateOf<PowerScheduleOptionsDto?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Becomes true after the first fetch whatever its outcome, so the spinner gives way to the
    // list or the error text.
    var loaded by remember { mutableStateOf(false) }
    // Schedule being edited; adding a new one uses `adding` instead.
    // The cards take the holders; the screen reads them through delegates.
    val editingState = remember { mutableStateOf<PowerScheduleDto?>(null) }
    var editing by editingState
    var adding by remember { mutableStateOf(false) }
    // Schedule whose reset or delete confirmation is open; null hides that dialog.
    val resettingState = remember { mutableStateOf<PowerScheduleDto?>(null) }
    var resetting by resettingState
    val deletingState = remember { mutableStateOf<PowerScheduleDto?>(null) }
    var deleting by deletingState
    // Incremented to refetch: it is the LaunchedEffect key, so each new value cancels any running
    // load and starts another.
    val reloadState = remember { mutableIntStateOf(0) }
    var reload by reloadState

    // Remembered per context so the same lambda is reused on each recomposition.
    val toast: (String) -> Unit = remember(context) {
        { text -> Toast.makeText(context, text, Toast.LENGTH_LONG).show() }
    }

    LaunchedEffect(reload) {
        // A null schedule list from the server is shown as empty. The error is cleared only on
        // success, so a failed reload keeps the last list on screen with the message above it.
        runCatching { ApiClient.create().listPowerSchedules().data }
            .onSuccess { dto ->
                schedules = dto.schedules ?: emptyList()
                options = dto.options
                error = null
            }
            .onFailure { error = it.parseApiError() }
        loaded = true
    }

    // Copied to locals because delegated state properties can't be smart-cast; the form then gets
    // non-null options.
    val editingNow = editing
    val opts = options
    // The form needs options. Until they load, the Add button is disabled and this branch is
    // skipped.
    if ((adding || editingNow != null) && opts != null) {
        // System back closes the form the same way as its arrow, without saving.
        BackHandler {
            adding = false
            editing = null
        }
        // A null schedule means create. The form's own remembered state starts fresh each time it
        // enters composition.
        PowerScheduleForm(
            schedule = editingNow,
            options = opts,
            onClose = {
                adding = false
                editing = null
            },
            onSaved = { imposed ->
                adding = false
                editing = null
                toast(
                    if (imposed) "Schedule saved. The displays follow it from their next check-in (about 30 seconds)."
                    else "Schedule changed",
                )
                reload++
            },
        )
        // Skips the list and dialogs entirely while the form is shown.
        return
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Power schedule") },
                colors = galverexTopBarColors(),
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                "Schedule the displays for auto power on and off",
                style = MaterialTheme.typography.bodyMedium,
            )
            error?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
            }

            if (!loaded) {
                CircularProgressIndicator()
            } else {
                Button(
                    onClick = { adding = true },
                    enabled = opts != null,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Add a schedule") }

                if (schedules.isEmpty()) {
                    Text("No schedule: your displays stay on.", style = MaterialTheme.typography.bodyMedium)
                }

                for (item in schedules) {
                    // Disabled schedules stay listed but are drawn faded.
                    Card(modifier = Modifier.fillMaxWidth().alpha(if (item.enabled) 1f else 0.65f)) {
                        // The card body: week, off mode, displays, off-now and the actions.
                        PowerScheduleItemContent(item, opts, scope, toast, reloadState, editingState, resettingState, deletingState)
                    }
                }
            }
        }
    }

    // Confirming clears resetting before launching, so the dialog closes at once while the
    // captured item keeps the id for the request.
    resetting?.let { item ->
        AlertDialog(
            onDismissRequest = { resetting = null },
            title = { Text("Reset \"${item.name}\" to Full ON?") },
            text = {
                Text("Every day becomes on all day and its closing dates are cleared; the displays stay on.")
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        resetting = null
                        // Resets the schedule on the server, then refetches so the card shows the
                        // new state.
                        scope.launch { resetPowerSchedule(item, toast, reloadState) }
                    },
                ) { Text("Reset") }
            },
            dismissButton = { TextButton(onClick = { resetting = null }) { Text("Cancel") } },
        )
    }

    // Same flow as reset: the dialog closes first, then the delete runs, and a success refetches
    // the list.
    deleting?.let { item ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text("Delete \"${item.name}\"?") },
            text = {
                Text("The displays covered return to their normal on/off state.")
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        deleting = null
                        scope.launch { deletePowerSchedule(item, toast, reloadState) }
                    },
                ) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("Cancel") } },
        )
    }
}

/**
 * Edits one schedule, or a new one when schedule is null, in local Compose state and contacts the
 * server only on Save. onClose discards changes. onSaved receives whether the saved schedule takes
 * effect on the displays, which the list uses to pick its toast.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun PowerScheduleForm(
    schedule: PowerScheduleDto?,
    options: PowerScheduleOptionsDto,
    onClose: () -> Unit,
    onSaved: (imposed: Boolean) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lists = rememberDisplayLists()
    // Remembered without keys, so the selection is read from the schedule once. A device list is
    // kept only when the schedule is not set to all displays, and a new schedule starts with all
    // displays.
    val choice = remember {
        DisplayChoice(
            all = schedule?.allDisplays ?: true,
            deviceIds = if (schedule != null && !(schedule.allDisplays)) (schedule.deviceIds ?: emptyList()) else emptyList(),
        )
    }
    var name by remember { mutableStateOf(schedule?.name ?: "") }
    // Week Sun..Sat, null = closed day.
    val week = remember {
        mutableStateListOf<PowerDayDto?>().apply {
            // A saved week of any length other than seven is replaced by DEFAULT_WEEK, since the
            // rows index it by day number 0..6.
            addAll(schedule?.week?.takeIf { it.size == 7 } ?: DEFAULT_WEEK)
        }
    }
    val closed = remember {
        // Dates are ISO "yyyy-MM-dd" strings, so sorting them as text also sorts them by date.
        mutableStateListOf<String>().apply { addAll(schedule?.closedDates ?: emptyList()) }
    }
    val offModes = options.offModes ?: emptyList()
    // Keeps the saved mode, else the first mode the server offers, else "standby".
    var offMode by remember { mutableStateOf(schedule?.offMode ?: offModes.firstOrNull()?.id ?: "standby") }
    // Set when Save is tapped. It disables the button and changes its label until the request
    // fails or the form closes.
    var busy by remember { mutableStateOf(false) }

    val toast: (String) -> Unit = remember(context) {
        { text -> Toast.makeText(context, text, Toast.LENGTH_LONG).show() }
    }

    // Opens a 24-hour time picker seeded from an "HH:mm" string: "21:30" starts at 21 and 30, and
    // a part that is not a number starts at 0. The result comes back zero-padded, so 7 and 5
    // become "07:05".
    fun pickTime(initial: String, onPick: (String) -> Unit) {
        val cur = initial.split(":").map { it.toIntOrNull() ?: 0 }
        TimePickerDialog(context, { _, h, m ->
            onPick("%02d:%02d".format(Locale.ROOT, h, m))
        }, cur.getOrElse(0) { 9 }, cur.getOrElse(1) { 0 }, true).show()
    }

    fun pickClosedDate() {
        val cal = Calendar.getInstance()
        // Starts on today. The minimum date is set one second before now, so today stays
        // selectable while earlier days are not.
        val dialog = DatePickerDialog(
            context,
            { _, y, m, d ->
                val iso = "%04d-%02d-%02d".format(Locale.ROOT, y, m + 1, d)
                // The picker's month is 0-based, hence the + 1 above. A date already listed, or
                // one beyond options.maxClosedDates, is dropped without a message; otherwise it is
                // added and the list is re-sorted.
                if (iso !in closed && closed.size < options.maxClosedDates) {
                    closed.add(iso)
                    closed.sort()
                }
            },
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH),
            cal.get(Calendar.DAY_OF_MONTH),
        )
        // Closed days concern today onward.
        dialog.datePicker.minDate = cal.timeInMillis - 1_000
        dialog.show()
    }

    // Save needs at least one display, as counted by choice against the usable list, and at least
    // one open day.
    val count = choice.count(lists.usable)
    val openDays = week.count { it != null }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (schedule == null) "New power schedule" else "Edit power schedule") },
                colors = galverexTopBarColors(),
                navigationIcon = {
                    // Closes without saving.
                    IconButton(onClick = onClose) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Input is cut to 60 characters as typed; surrounding spaces are trimmed only when
            // saving.
            OutlinedTextField(
                value = name,
                onValueChange = { name = it.take(60) },
                label = { Text("Name") },
                placeholder = { Text("Store hours") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )

            Text("Opening hours (displays on)", style = MaterialTheme.typography.labelLarge)
            // Rows follow DAYS, Monday first, while each row reads and writes week at its own
            // index, where Sunday is 0.
            for ((day, label) in DAYS) {
                val value = week[day]
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Unchecking stores null. Checking again starts the day at DEFAULT_DAY,
                    // because value is null at that point, so earlier hours are not restored.
                    Checkbox(
                        checked = value != null,
                        onCheckedChange = { open ->
                            week[day] = if (open) (value ?: DEFAULT_DAY) else null
                        },
                    )
                    Text(label, modifier = Modifier.width(36.dp))
                    if (value != null) {
                        // Each picker replaces the whole entry with a copy carrying the new time.
                        // Writing into the state list is what recomposes the row.
                        OutlinedButton(onClick = { pickTime(value.on) { week[day] = value.copy(on = it) } }) {
                            Text(value.on)
                        }
                        Text("to")
                        OutlinedButton(onClick = { pickTime(value.off) { week[day] = value.copy(off = it) } }) {
                            Text(value.off)
                        }
                    } else {
                        Text("Closed all day", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            // Copies Monday's entry to indices 2..6, Tuesday through Saturday, and leaves Sunday
            // alone. The button is disabled while Monday is closed, so a copy never closes those
            // days.
            OutlinedButton(
                onClick = {
                    val mon = week[1]
                    for (d in 2..6) week[d] = mon
                },
                enabled = week[1] != null,
            ) { Text("Copy Monday to Tuesday–Saturday") }

            Text("Closed days (holidays)", style = MaterialTheme.typography.labelLarge)
            OutlinedButton(
                onClick = { pickClosedDate() },
            ) { Text("Add a closing date") }
            if (closed.isNotEmpty()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (iso in closed) {
                        // Tapping a chip removes that date from the list.
                        InputChip(
                            selected = false,
                            onClick = { closed.remove(iso) },
                            label = { Text(formatDateTime(iso)) },
                        )
                    }
                }
            }

            Text("When off", style = MaterialTheme.typography.labelLarge)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per mode from the server. An offMode not among them leaves no chip
                // selected but is still sent on save.
                for (mode in offModes) {
                    FilterChip(
                        selected = offMode == mode.id,
                        onClick = { offMode = mode.id },
                        label = { Text(mode.label) },
                    )
                }
            }

            DisplayChoicePicker(choice = choice, lists = lists)

            Button(
                onClick = {
                    busy = true
                    scope.launch {
                        // The body is built from snapshots of the state lists at tap time. On
                        // success the caller closes the form, so busy stays set; on failure it is
                        // cleared so Save can be tapped again.
                        runCatching {
                            // The whole target is sent: the lists of the modes not chosen go empty.
                            val body = SavePowerScheduleRequest(
                                name = name.trim(),
                                week = week.toList(),
                                closedDates = closed.toList(),
                                allDisplays = choice.mode == DisplayChoice.Mode.ALL,
                                groupIds = if (choice.mode == DisplayChoice.Mode.GROUPS) choice.groupIds.toList() else emptyList(),
                                deviceIds = if (choice.mode == DisplayChoice.Mode.DEVICES) choice.deviceIds.toList() else emptyList(),
                                offMode = offMode,
                            )
                            val client = ApiClient.create()
                            // A new schedule is created; an existing one is updated with its id.
                            if (schedule == null) {
                                client.createPowerSchedule(body)
                            } else {
                                client.updatePowerSchedule(schedule.id, body)
                            }
                            // The result is true for a new schedule or one switched on, false
                            // otherwise. The list shows the check-in message only when it is true.
                            schedule == null || schedule.enabled
                        }.fold(
                            onSuccess = { imposed -> onSaved(imposed) },
                            onFailure = {
                                toast(it.parseApiError())
                                busy = false
                            },
                        )
                    }
                },
                enabled = !busy && count > 0 && openDays > 0,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The count in the label is the same one that gates the button, so a disabled
                // button can read "0 display(s)".
                Text(
                    when {
                        busy -> "Saving..."
                        schedule == null -> "Create for $count display(s)"
                        else -> "Save for $count display(s)"
                    },
                )
            }
        }
    }
}
