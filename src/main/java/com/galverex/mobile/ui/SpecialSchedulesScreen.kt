/*
 * The special schedules of the account, embedded in the dashboard's Schedules mode: a card for each
 * (SpecialScheduleCardContent), the editor that takes the list's place to create or edit one, and
 * the delete confirmation. A special schedule plays one playlist on one display at set times; the
 * display resumes its own playlist afterwards. The dashboard's "+" bumps createTrigger, which opens
 * the editor empty. Every successful save or delete bumps a reload counter, so the list is fetched
 * again rather than patched locally.
 */
package com.galverex.mobile.ui

import android.app.DatePickerDialog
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.CreateSpecialScheduleRequest
import com.galverex.mobile.network.PlaylistSummaryDto
import com.galverex.mobile.network.SpecialScheduleDto
import com.galverex.mobile.network.TimeWindowDto
import com.galverex.mobile.network.parseApiError
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.launch

private val MONTHS = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
private val WEEKS = listOf(1 to "1st", 2 to "2nd", 3 to "3rd", 4 to "4th", 5 to "5th")

// The windows of a schedule: its list, else its single start–end pair, else none.
private fun SpecialScheduleDto.windows(): List<TimeWindowDto> = timeWindows.ifEmpty {
    listOfNotNull(startTime?.let { s -> endTime?.let { e -> TimeWindowDto(s, e) } })
}

/**
 * One line for a card: the times ("All day" or the windows), the days (Monday first, none = every
 * day), the weeks of the month and the months when some are set, then the date range.
 * Example: "09:00–12:00, 14:00–17:00 · Mon, Fri · 1st week · Dec · from 2026-12-01".
 */
internal fun SpecialScheduleDto.formatScheduleWindow(): String {
    val windows = windows()
    val parts = mutableListOf(
        if (fullDay || windows.isEmpty()) "All day" else windows.joinToString(", ") { "${it.startTime}–${it.endTime}" },
        if (daysOfWeek.isEmpty()) "Every day" else SLOT_DAYS.filter { it.first in daysOfWeek }.joinToString(", ") { it.second },
    )
    if (weeksOfMonth.isNotEmpty()) {
        parts += WEEKS.filter { it.first in weeksOfMonth }.joinToString(", ") { it.second } + " week"
    }
    if (monthsOfYear.isNotEmpty()) parts += monthsOfYear.sorted().mapNotNull { MONTHS.getOrNull(it - 1) }.joinToString(", ")
    when {
        startDate != null && endDate != null -> "$startDate to $endDate"
        startDate != null -> "from $startDate"
        endDate != null -> "until $endDate"
        else -> null
    }?.let { parts += it }
    return parts.joinToString(" · ")
}

/**
 * Holds all list state itself; the card piece takes the editor, menu and delete holders as
 * MutableState objects. It has no Scaffold: the dashboard draws the top bar and its "+".
 */
@Composable
fun SpecialSchedulesScreen(createTrigger: Int) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val toast: (String) -> Unit = remember(context) {
        { text -> Toast.makeText(context, text, Toast.LENGTH_LONG).show() }
    }
    var schedules by remember { mutableStateOf<List<SpecialScheduleDto>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var loaded by remember { mutableStateOf(false) }
    var reload by remember { mutableIntStateOf(0) }
    // The schedule being edited; creatingState opens the editor empty instead.
    val editorState = remember { mutableStateOf<SpecialScheduleDto?>(null) }
    val creatingState = remember { mutableStateOf(false) }
    // The id of the card whose menu is open, and the schedule whose delete confirmation is open.
    val menuForState = remember { mutableStateOf<String?>(null) }
    val deleteTargetState = remember { mutableStateOf<SpecialScheduleDto?>(null) }

    LaunchedEffect(reload) {
        // The error is cleared only on success, so a failed reload keeps the last list on screen.
        runCatching { ApiClient.create().listSpecialSchedules().data }
            .onSuccess {
                schedules = it ?: emptyList()
                error = null
            }
            .onFailure { error = it.parseApiError() }
        loaded = true
    }

    // The value the screen came in with is not a tap: coming back to the Schedules mode after a
    // "+" must not open the editor again. Each later bump opens it empty.
    val firstTrigger = remember { createTrigger }
    LaunchedEffect(createTrigger) {
        if (createTrigger != firstTrigger) {
            editorState.value = null
            creatingState.value = true
        }
    }

    val editing = editorState.value
    if (creatingState.value || editing != null) {
        val close = {
            creatingState.value = false
            editorState.value = null
        }
        // Keyed by the schedule, so a "+" while one is open starts from an empty form.
        key(editing?.id) {
            SpecialScheduleEditor(
                entry = editing,
                onClose = close,
                onSaved = {
                    close()
                    toast("Special schedule saved")
                    reload++
                },
            )
        }
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (!loaded) {
            CircularProgressIndicator()
        } else if (schedules.isEmpty()) {
            Text(
                "No special schedule yet. Tap + to play a playlist on a display at set times.",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        for (entry in schedules) {
            Card(Modifier.fillMaxWidth()) {
                SpecialScheduleCardContent(entry, editorState, creatingState, menuForState, deleteTargetState)
            }
        }
    }

    // The dialog closes at once; a successful delete refetches the list.
    deleteTargetState.value?.let { target ->
        AlertDialog(
            onDismissRequest = { deleteTargetState.value = null },
            title = { Text("Delete \"${target.name}\"?") },
            text = { Text("The display goes back to its own playlist at these times.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        deleteTargetState.value = null
                        scope.launch {
                            runCatching { ApiClient.create().deleteSpecialSchedule(target.id) }
                                .onSuccess {
                                    toast("Special schedule deleted")
                                    reload++
                                }
                                .onFailure { toast(it.parseApiError()) }
                        }
                    },
                ) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { deleteTargetState.value = null }) { Text("Cancel") } },
        )
    }
}

/**
 * Edits one schedule, or a new one when entry is null, in local state; the server is contacted
 * only on Save, which sends the full body (the update keeps nothing that is left out). The
 * playlists offered are those of the display picked, loaded again whenever it changes.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SpecialScheduleEditor(
    entry: SpecialScheduleDto?,
    onClose: () -> Unit,
    onSaved: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lists = rememberDisplayLists()
    var name by remember { mutableStateOf(entry?.name ?: "") }
    var deviceId by remember { mutableStateOf(entry?.deviceId) }
    var playlistId by remember { mutableStateOf(entry?.playlistId) }
    var playlists by remember { mutableStateOf<List<PlaylistSummaryDto>?>(null) }
    var fullDay by remember { mutableStateOf(entry?.fullDay ?: false) }
    val windows = remember {
        mutableStateListOf<TimeWindowDto>().apply {
            addAll(entry?.windows()?.takeIf { it.isNotEmpty() } ?: listOf(TimeWindowDto("09:00", "17:00")))
        }
    }
    // Day numbers Sunday = 0 … Saturday = 6, weeks 1–5, months 1–12; an empty list means every one.
    val days = remember { mutableStateListOf<Int>().apply { addAll(entry?.daysOfWeek ?: emptyList()) } }
    val weeks = remember { mutableStateListOf<Int>().apply { addAll(entry?.weeksOfMonth ?: emptyList()) } }
    val months = remember { mutableStateListOf<Int>().apply { addAll(entry?.monthsOfYear ?: emptyList()) } }
    var startDate by remember { mutableStateOf(entry?.startDate) }
    var endDate by remember { mutableStateOf(entry?.endDate) }
    var busy by remember { mutableStateOf(false) }

    val toast: (String) -> Unit = remember(context) {
        { text -> Toast.makeText(context, text, Toast.LENGTH_LONG).show() }
    }

    // A playlist that the newly picked display does not have is dropped; a failed load keeps it.
    LaunchedEffect(deviceId) {
        val id = deviceId ?: return@LaunchedEffect
        playlists = null
        val loaded = runCatching { ApiClient.create().listPlaylists(id).data ?: emptyList() }.getOrNull()
        playlists = loaded ?: emptyList()
        if (loaded != null && loaded.none { it.id == playlistId }) playlistId = null
    }

    // Closes without saving.
    BackHandler(onBack = onClose)

    // Opens at the date already set, else today, and gives back "yyyy-MM-dd".
    fun pickDate(current: String?, onPick: (String) -> Unit) {
        val cal = Calendar.getInstance()
        val parts = current?.split("-")?.mapNotNull { it.toIntOrNull() }
        val (y, m, d) = if (parts?.size == 3) Triple(parts[0], parts[1] - 1, parts[2])
        else Triple(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
        DatePickerDialog(context, { _, year, month, day ->
            onPick("%04d-%02d-%02d".format(Locale.ROOT, year, month + 1, day))
        }, y, m, d).show()
    }

    val canSave = !busy && deviceId != null && playlistId != null && (fullDay || windows.isNotEmpty())

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (entry == null) "New special schedule" else "Edit special schedule",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f),
            )
            IconButton(onClick = onClose) { Icon(Icons.Filled.Close, contentDescription = "Close") }
        }
        OutlinedTextField(
            value = name,
            onValueChange = { name = it.take(60) },
            label = { Text("Name") },
            placeholder = { Text("Lunch menu") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        Text("Display", style = MaterialTheme.typography.labelLarge)
        if (lists.loaded && lists.usable.isEmpty()) {
            Text("No activated displays.", style = MaterialTheme.typography.bodySmall)
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (d in lists.usable) {
                FilterChip(selected = deviceId == d.id, onClick = { deviceId = d.id }, label = { Text(d.name) })
            }
        }

        Text("Playlist", style = MaterialTheme.typography.labelLarge)
        val offered = playlists
        when {
            deviceId == null -> Text("Pick a display first.", style = MaterialTheme.typography.bodySmall)
            offered == null -> CircularProgressIndicator()
            offered.isEmpty() -> Text("This display has no playlist.", style = MaterialTheme.typography.bodySmall)
            else -> FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (p in offered) {
                    FilterChip(selected = playlistId == p.id, onClick = { playlistId = p.id }, label = { Text(p.name) })
                }
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(checked = fullDay, onCheckedChange = { fullDay = it })
            Text("All day", modifier = Modifier.padding(start = 8.dp))
        }
        if (!fullDay) {
            windows.forEachIndexed { i, w ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedButton(onClick = { pickTime(context, w.startTime) { windows[i] = w.copy(startTime = it) } }) {
                        Text("From ${w.startTime}")
                    }
                    OutlinedButton(onClick = { pickTime(context, w.endTime) { windows[i] = w.copy(endTime = it) } }) {
                        Text("To ${w.endTime}")
                    }
                    if (windows.size > 1) TextButton(onClick = { windows.removeAt(i) }) { Text("Remove") }
                }
            }
            OutlinedButton(onClick = { windows.add(TimeWindowDto("18:00", "20:00")) }) { Text("Add a time window") }
        }

        Text("Days (none = every day)", style = MaterialTheme.typography.labelLarge)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { ToggleChips(SLOT_DAYS, days) }
        Text("Weeks of the month (none = every week)", style = MaterialTheme.typography.labelLarge)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { ToggleChips(WEEKS, weeks) }
        Text("Months (none = every month)", style = MaterialTheme.typography.labelLarge)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            ToggleChips(MONTHS.mapIndexed { i, m -> i + 1 to m }, months)
        }

        Text("Dates", style = MaterialTheme.typography.labelLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(onClick = { pickDate(startDate) { startDate = it } }) { Text(startDate ?: "From today") }
            OutlinedButton(onClick = { pickDate(endDate) { endDate = it } }) { Text(endDate ?: "No end") }
            if (startDate != null || endDate != null) {
                TextButton(onClick = { startDate = null; endDate = null }) { Text("Clear") }
            }
        }

        Button(
            onClick = {
                busy = true
                scope.launch {
                    // All day sends no times; otherwise the first window is also the start–end pair.
                    val body = CreateSpecialScheduleRequest(
                        deviceId = deviceId ?: return@launch,
                        playlistId = playlistId ?: return@launch,
                        name = name.trim().ifEmpty { null },
                        startTime = if (fullDay) null else windows.first().startTime,
                        endTime = if (fullDay) null else windows.first().endTime,
                        timeWindows = if (fullDay) emptyList() else windows.toList(),
                        fullDay = fullDay,
                        daysOfWeek = days.sorted(),
                        weeksOfMonth = weeks.sorted(),
                        monthsOfYear = months.sorted(),
                        startDate = startDate,
                        endDate = endDate,
                    )
                    runCatching {
                        val api = ApiClient.create()
                        if (entry == null) api.createSpecialSchedule(body) else api.updateSpecialSchedule(entry.id, body)
                    }.fold(
                        onSuccess = { onSaved() },
                        onFailure = {
                            toast(it.parseApiError())
                            busy = false
                        },
                    )
                }
            },
            enabled = canSave,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                when {
                    busy -> "Saving..."
                    entry == null -> "Create"
                    else -> "Save"
                },
            )
        }
    }
}

/** One chip per (value, label); a tap adds the value to the list or takes it out. */
@Composable
private fun ToggleChips(choices: List<Pair<Int, String>>, picked: SnapshotStateList<Int>) {
    for ((value, label) in choices) {
        val on = value in picked
        FilterChip(
            selected = on,
            onClick = { if (on) picked.remove(value) else picked.add(value) },
            label = { Text(label) },
        )
    }
}
