/*
 * Shows a screen that lists instant messages for displays and opens a form for sending one. The
 * screen polls the server every 15 seconds for the message list and the send options, and keeps
 * the results in Compose state. Setting `composing` swaps the list for `ComposeMessageScreen`,
 * which can start from a `MessagePreset` built by `presetFrom` out of a past message. The form
 * restores saved targets through `applyTargets` once the display lists load, draws a live preview,
 * and posts a `SendDisplayMessageRequest`. A successful send or stop bumps `reload`, which
 * restarts polling so the list refreshes at once.
 */
package com.galverex.mobile.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.DisplayMessageDto
import com.galverex.mobile.network.DisplayMessageOptionsDto
import com.galverex.mobile.network.MessageTargetsDto
import com.galverex.mobile.network.SendDisplayMessageRequest

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Instant messages: a full-screen message or a strip over the running
// playlist. This screen lists recent messages, and can compose a fresh one —
// either blank or pre-filled from a past message.

fun shortTime(iso: String?): String {
    // A null or blank timestamp gives an empty string rather than an error.
    if (iso.isNullOrBlank()) return ""
    // The parser accepts only the exact pattern, with milliseconds and a literal Z. Any other
    // shape throws inside `runCatching`, and the fallback keeps the first 16 characters with T
    // replaced by a space, which is the date plus hours and minutes.
    return runCatching {
        val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        // The output formatter has no time zone set, so it prints the UTC instant in the device's
        // default zone.
        val output = SimpleDateFormat("d MMM, h:mm a", Locale.ENGLISH)
        // `parse` throws `ParseException` when the text does not match, and `runCatching` turns
        // that into the fallback.
        output.format(parser.parse(iso)!!)
    }.getOrElse { iso.take(16).replace('T', ' ') }
}

/**
 * Returns null when there is no message, so the form opens blank. `withText` is true for "Send
 * again" and false for "Copy settings". The text, the emergency flag and the `reference` flag are
 * carried over only when it is true. The colour and duration are kept only if they still appear in
 * the current options; otherwise they become null and the form falls back to its defaults.
 */
private fun presetFrom(m: DisplayMessageDto?, options: DisplayMessageOptionsDto, withText: Boolean): MessagePreset? {
    m ?: return null
    // A message without `reuse` yields null colour, minutes and targets, and only the text, style
    // and emergency flag carry over.
    val reuse = m.reuse
    return MessagePreset(
        text = if (withText) m.text else "",
        fullScreen = m.style == "fullscreen",
        emergency = withText && m.emergency,
        colourId = reuse?.colourId?.takeIf { id -> options.colours.orEmpty().any { it.id == id } },
        minutes = reuse?.durationMinutes?.takeIf { mins -> options.durations.orEmpty().any { it.minutes == mins } },
        targets = reuse?.targets,
        reference = withText,
    )
}

// Only keeps the groups and displays from the old message that still exist.
private fun applyTargets(choice: DisplayChoice, targets: MessageTargetsDto, lists: DisplayLists) {
    // A null group list counts as no groups.
    val groupIds = targets.groupIds ?: emptyList()
    // `allDisplays` is nullable, so only an explicit true selects every display.
    if (targets.allDisplays == true) {
        choice.mode = DisplayChoice.Mode.ALL
    } else if (groupIds.isNotEmpty() && lists.groups.isNotEmpty()) {
        choice.mode = DisplayChoice.Mode.GROUPS
        // Clearing first means a selection made earlier in the form is replaced, not merged.
        choice.groupIds.clear()
        choice.groupIds.addAll(groupIds.filter { id -> lists.groups.any { it.id == id } })
    } else {
        choice.mode = DisplayChoice.Mode.DEVICES
        choice.deviceIds.clear()
        // Device mode is the fallback. It keeps only ids found among `lists.usable`, so a removed
        // or unusable display is dropped.
        choice.deviceIds.addAll(targets.deviceIds.orEmpty().filter { id -> lists.usable.any { it.id == id } })
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InstantMessageScreen(onBack: () -> Unit) {
    // The context is used for toasts, which are raised from click handlers and coroutines where
    // composition locals can't be read.
    val context = androidx.compose.ui.platform.LocalContext.current
    val scope = rememberCoroutineScope()

    var messages by remember { mutableStateOf<List<DisplayMessageDto>>(emptyList()) }
    var options by remember { mutableStateOf<DisplayMessageOptionsDto?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var loaded by remember { mutableStateOf(false) }
    // A non-null value shows the compose form in place of the list. It holds the preset to start
    // from, which may be null.
    var composing by remember { mutableStateOf<ComposeStart?>(null) }
    // Holds the message waiting for the End confirmation dialog; null means no dialog.
    var stopping by remember { mutableStateOf<DisplayMessageDto?>(null) }
    // Bumping this counter restarts the polling effect, which cancels the old loop and fetches at
    // once instead of waiting out the delay.
    var reload by remember { mutableIntStateOf(0) }

    // The loop runs for as long as this screen is composed, including while the form is open,
    // because the effect is set up before the early return.
    LaunchedEffect(reload) {
        while (true) {
            // A new client is created on every poll.
            runCatching { ApiClient.create().listMessages().data }
                .onSuccess { listData ->
                    messages = listData.messages ?: emptyList()
                    options = listData.options
                    error = null
                }
                .onFailure { error = com.galverex.mobile.network.parseApiError(it) }
            // This is set after the first attempt whether or not it succeeded, so a failed first
            // load shows the error instead of a spinner forever.
            loaded = true
            delay(15_000)
        }
    }

    fun toast(msg: String) = Toast.makeText(context, msg, Toast.LENGTH_LONG).show()

    // The delegated state is copied into a local value so the null check can smart-cast it for the
    // form.
    val o = options
    // The form needs options, so if they are still null the list stays visible even with
    // `composing` set.
    composing?.let { start ->
        if (o != null) {
            // While the form is open, system Back closes the form instead of leaving the screen.
            BackHandler { composing = null }
            ComposeMessageScreen(
                dto = o,
                preset = start.preset,
                onClose = { composing = null },
                onSent = { r ->
                    composing = null
                    toast("Sent to ${plural(r.deviceCount, "display")}. It shows within about 30 seconds.")
                    reload += 1
                },
            )
            // The early return skips the list and the End dialog for as long as the form is shown.
            return
        }
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Instant messages") },
            navigationIcon = {
                IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "Back") }
            },
            colors = galverexTopBarColors()
        ) },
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
                "A full-screen message or a scrolling strip over the playlist on your displays.",
                style = MaterialTheme.typography.bodyMedium,
            )

            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            if (!loaded) {
                CircularProgressIndicator()
            } else {
                Button(
                    onClick = {
                        val latest = messages.maxByOrNull { it.startsAt ?: "" }
                        composing = ComposeStart(options?.let { presetFrom(latest, it, false) })
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = options != null,
                ) { Text("New message") }

                val active = messages.filter { it.active }
                // Every active message is listed first, followed by at most 20 ended ones. For
                // example, 3 active and 30 ended give 23 cards.
                val recent = active + messages.filterNot { it.active }.take(20)
                // The empty text shows only when the server returned no messages at all.
                if (recent.isEmpty()) Text("No messages sent yet.", style = MaterialTheme.typography.bodyMedium)

                for (m in recent) {
                    // Ended messages are dimmed to 65% opacity so the active ones stand out.
                    Card(modifier = Modifier.fillMaxWidth().alpha(if (m.active) 1f else 0.65f)) {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Row(verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
                                Column(modifier = Modifier.weight(1f)) {
                                    if (m.emergency) {
                                        Text("EMERGENCY", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.error)
                                    }
                                    // The text is drawn in the message's own colours, as a small preview.
                                    Text(
                                        m.text,
                                        color = hexColor(m.textColor),
                                        fontWeight = FontWeight.SemiBold,
                                        modifier = Modifier.fillMaxWidth().background(hexColor(m.backgroundColor, 0xFF111827), RoundedCornerShape(8.dp)).padding(10.dp),
                                    )
                                    // The metadata line joins style, start time and target label
                                    // with dots, and leaves out the parts that are null.
                                    Text(
                                        listOfNotNull(
                                            if (m.style == "fullscreen") "Full screen" else "Ticker",
                                            m.startsAt?.let { shortTime(it) },
                                            m.reuse?.targets?.label ?: plural(m.deviceCount, "display"),
                                        ).joinToString(" · "),
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                    // An active message shows its end time even if stoppedAt is
                                    // set; an inactive one without stoppedAt ended on schedule.
                                    Text(
                                        when {
                                            m.active -> "Showing until ${shortTime(m.endsAt)}"
                                            m.stoppedAt != null -> "Stopped ${shortTime(m.stoppedAt)}"
                                            else -> "Ended ${shortTime(m.endsAt)}"
                                        },
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                }
                                StatusChip(if (m.active) "Showing" else "Ended", if (m.active) Color(0xFF0F7A5C) else Color(0xFF6B7280))
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // "Send again" keeps the text, while "Copy settings" starts the
                                // form with empty text. Both fall back to a null preset if options
                                // are missing.
                                OutlinedButton(onClick = { composing = ComposeStart(options?.let { presetFrom(m, it, true) }) }) { Text("Send again") }
                                OutlinedButton(onClick = { composing = ComposeStart(options?.let { presetFrom(m, it, false) }) }) { Text("Copy settings") }
                                if (m.active) {
                                    // Only an active message can be ended.
                                    OutlinedButton(onClick = { stopping = m }) { Text("End") }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Confirming clears `stopping` before the request, so the dialog closes right away. On
    // success, bumping `reload` refreshes the list.
    stopping?.let { m ->
        AlertDialog(
            onDismissRequest = { stopping = null },
            title = { Text("End this message?") },
            text = { Text("The message stops showing on its displays.") },
            confirmButton = { TextButton(onClick = {
                stopping = null
                scope.launch {
                    runCatching { ApiClient.create().stopMessage(m.id).data }
                        .onSuccess { toast("Message ended."); reload += 1 }
                        .onFailure { toast(com.galverex.mobile.network.parseApiError(it)) }
                }
            }) { Text("End message") } },
            dismissButton = { TextButton(onClick = { stopping = null }) { Text("Cancel") } },
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ComposeMessageScreen(
    dto: DisplayMessageOptionsDto,
    preset: MessagePreset?,
    onClose: () -> Unit,
    onSent: (DisplayMessageDto) -> Unit,
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val scope = rememberCoroutineScope()

    // The display lists load on their own schedule, so the saved targets can't be applied at first
    // composition.
    val lists = rememberDisplayLists()
    val choice = remember { DisplayChoice() }
    // Keyed on `lists.loaded`, so the effect runs again when loading finishes. It applies the
    // preset's targets once, without overwriting later picks on every recomposition.
    LaunchedEffect(lists.loaded) {
        val t = preset?.targets
        if (lists.loaded && t != null) applyTargets(choice, t, lists)
    }

    val colours = dto.colours ?: emptyList()
    val durations = dto.durations ?: emptyList()
    // Each field is seeded from the preset only on first composition, and later edits are kept by
    // `remember`.
    var text by remember { mutableStateOf(preset?.text ?: "") }
    var fullScreen by remember { mutableStateOf(preset?.fullScreen ?: false) }
    var emergency by remember { mutableStateOf(preset?.emergency ?: false) }
    // Without a preset colour the first option is selected. If the options have no colours, this
    // stays null.
    var colourId by remember { mutableStateOf(preset?.colourId ?: colours.firstOrNull()?.id) }
    // Without a preset duration, the server's default duration is used.
    var durationMinutes by remember { mutableIntStateOf(preset?.minutes ?: dto.defaultDurationMinutes) }
    var durationOpen by remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }

    // A stale or null id falls back to the first colour, so the preview and the request always use
    // a real swatch when one exists.
    val chosenColour = colours.firstOrNull { it.id == colourId } ?: colours.firstOrNull()
    // Emergency forces white text on dark red whatever colour is chosen. With no colours at all,
    // white on a dark grey is used.
    val textColour = if (emergency) "#FFFFFF" else chosenColour?.textColor ?: "#FFFFFF"
    val fill = if (emergency) "#B71C1C" else chosenColour?.backgroundColor ?: "#111827"
    // The destination count drives both the Send button's label and whether it is enabled.
    val destCount = choice.count(lists.usable)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (preset?.text.isNullOrEmpty()) "New message" else "Send again") },
                navigationIcon = {
                    IconButton(onClick = onClose) { Icon(Icons.Filled.Close, contentDescription = "Close") }
                },
                colors = galverexTopBarColors()
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it.take(dto.maxLength) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Message") },
                placeholder = { Text("What the displays should show") },
                supportingText = { Text("${text.length} / ${dto.maxLength}") },
                minLines = 3,
            )

            Text("How it shows", style = MaterialTheme.typography.labelLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                FilterChip(selected = !fullScreen, onClick = { fullScreen = false }, label = { Text("Ticker") })
                FilterChip(selected = fullScreen, onClick = { fullScreen = true }, label = { Text("Full screen") })
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Emergency", style = MaterialTheme.typography.bodyLarge)
                    Text("White on red, shown before other messages", style = MaterialTheme.typography.bodySmall)
                }
                Switch(checked = emergency, onCheckedChange = { emergency = it })
            }

            // The swatches are hidden during an emergency because the colour is ignored then,
            // though the selection is kept for when emergency is turned off.
            if (!emergency && colours.isNotEmpty()) {
                Text("Colours", style = MaterialTheme.typography.labelLarge)
                // Swatches are laid out two per row, so 5 colours give rows of 2, 2 and 1.
                for (row in colours.chunked(2)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        for (colour in row) {
                            val selected = colour.id == colourId
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .background(hexColor(colour.backgroundColor), RoundedCornerShape(8.dp))
                                    .border(3.dp, if (selected) MaterialTheme.colorScheme.primary else Color.Transparent, RoundedCornerShape(8.dp))
                                    .clickable { colourId = colour.id }
                                    .padding(10.dp),
                                contentAlignment = Alignment.TopStart,
                            ) {
                                Text(colour.label, color = hexColor(colour.textColor), fontWeight = FontWeight.Bold)
                            }
                        }
                        // A lonely swatch keeps the same width as the pair
                        // above instead of stretching across the screen.
                        if (row.size == 1) Box(modifier = Modifier.weight(1f))
                    }
                }
            }

            Text("Show for", style = MaterialTheme.typography.labelLarge)
            Box {
                OutlinedButton(
                    onClick = { durationOpen = true },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // If the current minutes match no option, for example a default missing from
                    // the list, the button shows the raw number of minutes.
                    val current = durations.firstOrNull { it.minutes == durationMinutes }
                    Text("${current?.label ?: "$durationMinutes minutes"}  ⌄")
                }
                DropdownMenu(expanded = durationOpen, onDismissRequest = { durationOpen = false }) {
                    for (o in durations) DropdownMenuItem(text = { Text(o.label) }, onClick = { durationMinutes = o.minutes; durationOpen = false })
                }
            }

            DisplayChoicePicker(choice, lists)

            Text("Preview", style = MaterialTheme.typography.labelLarge)
            // The full-screen preview takes a 16:9 box, and the ticker preview is a single line
            // sized to the text.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (fullScreen) Modifier.aspectRatio(16f / 9f) else Modifier)
                    .background(hexColor(fill), RoundedCornerShape(8.dp))
                    .padding(12.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text.trim().ifEmpty { "Your message" },
                    color = hexColor(textColour),
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    maxLines = if (fullScreen) 5 else 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            // `sending` disables the button so one tap can't post twice while the request is in
            // flight.
            Button(
                onClick = {
                    sending = true
                    scope.launch {
                        runCatching {
                            // The request sends the resolved hex colours rather than the colour
                            // id, so the emergency override is already applied.
                            val target = choice.payload()
                            ApiClient.create().sendMessage(
                                SendDisplayMessageRequest(
                                    text = text.trim(),
                                    style = if (fullScreen) "fullscreen" else "ticker",
                                    emergency = emergency,
                                    textColor = textColour,
                                    backgroundColor = fill,
                                    durationMinutes = durationMinutes,
                                    allDisplays = target.allDisplays,
                                    groupIds = target.groupIds,
                                    deviceIds = target.deviceIds,
                                )
                            ).data
                        }.onSuccess { onSent(it) }
                            .onFailure { Toast.makeText(context, com.galverex.mobile.network.parseApiError(it), Toast.LENGTH_LONG).show() }
                        // Reset on both outcomes. After a success, `onSent` has already closed the
                        // form.
                        sending = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !sending && text.isNotBlank() && destCount > 0,
            ) { Text(if (sending) "Sending…" else "Send to ${plural(destCount, "display")}") }
        }
    }
}

/** A small rounded label in [color], e.g. "Showing" or "Ended" on a message card. */
@Composable
private fun StatusChip(label: String, color: Color) {
    Text(
        label,
        color = color,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
        modifier = Modifier
            .border(1.dp, color, RoundedCornerShape(12.dp))
            .padding(horizontal = 8.dp, vertical = 2.dp),
    )
}
