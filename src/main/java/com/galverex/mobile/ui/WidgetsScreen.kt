/*
 * Lists the display widgets (a clock or a picture shown over the playlist) and edits one in a
 * full-screen form that replaces the list. WidgetsScreen loads the widgets and their options in a
 * LaunchedEffect keyed on a reload counter; every successful save, switch or delete bumps that
 * counter, so the list is fetched again rather than patched locally. The cards are drawn by
 * WidgetCardContent, which only records the widget to edit or delete in the state holders here.
 * WidgetForm uploads a picked picture at once (uploadPickedWidgetImage) and sends the returned key
 * with the rest of the settings on Save.
 */
package com.galverex.mobile.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.DisplayWidgetDto
import com.galverex.mobile.network.DisplayWidgetOptionsDto
import com.galverex.mobile.network.SaveDisplayWidgetRequest
import com.galverex.mobile.network.WidgetChoiceDto
import com.galverex.mobile.network.WidgetClockDto
import com.galverex.mobile.network.parseApiError

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The label of the option [id] in [choices], or the id itself when the list lacks it. */
fun labelOf(choices: List<WidgetChoiceDto>?, id: String): String =
    choices?.firstOrNull { it.id == id }?.label ?: id

/**
 * The list holds its state itself. The early return below swaps the whole screen for the form, so
 * the list and the delete dialog are not composed while editing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WidgetsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var widgets by remember { mutableStateOf<List<DisplayWidgetDto>>(emptyList()) }
    var options by remember { mutableStateOf<DisplayWidgetOptionsDto?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var loaded by remember { mutableStateOf(false) }
    var adding by remember { mutableStateOf(false) }
    // State holders rather than delegates: the cards and the switch, delete and upload helpers
    // write into them.
    val editing = remember { mutableStateOf<DisplayWidgetDto?>(null) }
    val deleting = remember { mutableStateOf<DisplayWidgetDto?>(null) }
    val reload = remember { mutableIntStateOf(0) }

    val toast: (String) -> Unit = remember(context) {
        { text -> Toast.makeText(context, text, Toast.LENGTH_LONG).show() }
    }

    LaunchedEffect(reload.intValue) {
        runCatching { ApiClient.create().listWidgets().data }
            .onSuccess { dto ->
                widgets = dto.widgets ?: emptyList()
                options = dto.options
                error = null
            }
            .onFailure { error = it.parseApiError() }
        loaded = true
    }

    val editingNow = editing.value
    val opts = options
    if ((adding || editingNow != null) && opts != null) {
        // System back closes the form the same way as its close icon, without saving.
        BackHandler {
            adding = false
            editing.value = null
        }
        WidgetForm(
            widget = editingNow,
            options = opts,
            onClose = {
                adding = false
                editing.value = null
            },
            onSaved = {
                adding = false
                editing.value = null
                toast("Widget saved. The displays show it within about 30 seconds.")
                reload.intValue++
            },
        )
        return
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Widgets") },
                colors = galverexTopBarColors(),
                navigationIcon = {
                    BackIconButton(onBack)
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
                "A clock or a picture shown over the playlist on your displays.",
                style = MaterialTheme.typography.bodyMedium,
            )
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            if (!loaded) {
                CircularProgressIndicator()
            } else {
                // Off until the options have loaded, and once the account has its maximum.
                Button(
                    onClick = { adding = true },
                    enabled = opts != null && widgets.size < opts.maxWidgets,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Add a widget") }

                if (widgets.isEmpty()) {
                    Text("No widgets yet.", style = MaterialTheme.typography.bodyMedium)
                }
                for (w in widgets) {
                    Card(modifier = Modifier.fillMaxWidth()) {
                        WidgetCardContent(w, opts, scope, toast, reload, editing, deleting)
                    }
                }
            }
        }
    }

    // Confirming clears `deleting` first, so the dialog closes at once.
    deleting.value?.let { w ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            title = { Text("Delete this widget?") },
            text = { Text("\"${w.name}\" stops showing on its displays.") },
            confirmButton = {
                TextButton(onClick = {
                    deleting.value = null
                    scope.launch { deleteWidget(w, toast, reload) }
                }) { Text("Delete widget") }
            },
            dismissButton = { TextButton(onClick = { deleting.value = null }) { Text("Cancel") } },
        )
    }
}

/** Adds a widget when [widget] is null, otherwise edits it. */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun WidgetForm(
    widget: DisplayWidgetDto?,
    options: DisplayWidgetOptionsDto,
    onClose: () -> Unit,
    onSaved: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val toast: (String) -> Unit = remember(context) {
        { text -> Toast.makeText(context, text, Toast.LENGTH_LONG).show() }
    }
    val lists = rememberDisplayLists()
    val choice = remember { DisplayChoice(widget?.allDisplays ?: true, widget?.deviceIds.orEmpty()) }

    var kind by remember { mutableStateOf(widget?.kind ?: options.kinds?.firstOrNull()?.id ?: "clock") }
    var name by remember { mutableStateOf(widget?.name ?: "") }
    var position by remember { mutableStateOf(widget?.position ?: "top-right") }
    var size by remember { mutableStateOf(widget?.size ?: "medium") }
    var opacity by remember { mutableIntStateOf(widget?.opacity ?: 100) }
    var clock by remember { mutableStateOf(widget?.clock ?: options.defaultClock ?: WidgetClockDto()) }
    val imageKey = remember { mutableStateOf(widget?.imageKey ?: "") }
    val imageUrl = remember { mutableStateOf(widget?.imageUrl ?: "") }
    val uploading = remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }

    // The picture is uploaded as soon as it is picked; a cancelled picker gives null.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        uploading.value = true
        scope.launch { uploadPickedWidgetImage(options, context, uri, imageKey, imageUrl, toast, uploading) }
    }
    val isClock = kind == "clock"

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (widget == null) "Add a widget" else "Edit widget") },
                navigationIcon = {
                    IconButton(onClick = onClose) { Icon(Icons.Filled.Close, contentDescription = "Close") }
                },
                colors = galverexTopBarColors(),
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
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (k in options.kinds.orEmpty()) {
                    FilterChip(selected = kind == k.id, onClick = { kind = k.id }, label = { Text(k.label) })
                }
            }
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Name") },
                singleLine = true,
            )

            if (isClock) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFF1F2937), RoundedCornerShape(8.dp))
                        .padding(12.dp),
                    contentAlignment = Alignment.Center,
                ) { ClockFace(clock, 22f) }
                if (!options.clockStyles.isNullOrEmpty()) {
                    Text("Style", style = MaterialTheme.typography.labelLarge)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        for (s in options.clockStyles) {
                            FilterChip(
                                selected = clock.textColor == s.textColor && clock.backgroundColor == s.backgroundColor,
                                onClick = { clock = clock.copy(textColor = s.textColor, backgroundColor = s.backgroundColor) },
                                label = { Text(s.label) },
                            )
                        }
                    }
                }
                SwitchRow("24-hour clock", clock.hour24) { clock = clock.copy(hour24 = it) }
                SwitchRow("Show seconds", clock.showSeconds) { clock = clock.copy(showSeconds = it) }
                SwitchRow("Show the date", clock.showDate) { clock = clock.copy(showDate = it) }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    RemotePicture(imageUrl.value.ifEmpty { null }, Modifier.size(96.dp), opacity / 100f)
                    OutlinedButton(onClick = { picker.launch("image/*") }, enabled = !uploading.value) {
                        Text(
                            when {
                                uploading.value -> "Uploading…"
                                imageKey.value.isEmpty() -> "Choose a picture"
                                else -> "Change the picture"
                            },
                        )
                    }
                }
            }

            Text("Position", style = MaterialTheme.typography.labelLarge)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (p in options.positions.orEmpty()) {
                    FilterChip(selected = position == p.id, onClick = { position = p.id }, label = { Text(p.label) })
                }
            }
            Text("Size", style = MaterialTheme.typography.labelLarge)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (s in options.sizes.orEmpty()) {
                    FilterChip(selected = size == s.id, onClick = { size = s.id }, label = { Text(s.label) })
                }
            }
            Text("Opacity", style = MaterialTheme.typography.labelLarge)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (o in options.opacities.orEmpty()) {
                    FilterChip(selected = opacity == o.value, onClick = { opacity = o.value }, label = { Text(o.label) })
                }
            }

            DisplayChoicePicker(choice, lists)

            // A picture widget needs its uploaded picture before it can be saved.
            Button(
                onClick = {
                    saving = true
                    scope.launch {
                        val target = choice.payload()
                        val body = SaveDisplayWidgetRequest(
                            kind = kind,
                            name = name.trim(),
                            position = position,
                            size = size,
                            opacity = opacity,
                            clock = if (isClock) clock else null,
                            imageKey = if (isClock) null else imageKey.value,
                            allDisplays = target.allDisplays,
                            groupIds = target.groupIds,
                            deviceIds = target.deviceIds,
                        )
                        runCatching {
                            val api = ApiClient.create()
                            if (widget == null) api.createWidget(body) else api.updateWidget(widget.id, body)
                        }
                            .onSuccess { onSaved() }
                            .onFailure { toast(parseApiError(it)) }
                        saving = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !saving && !uploading.value && (isClock || imageKey.value.isNotEmpty()) &&
                    choice.count(lists.usable) > 0,
            ) { Text(if (saving) "Saving…" else "Save") }
        }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** A live preview of a clock widget: the time (and date) in its colours, [size] in sp. */
@Composable
fun ClockFace(clock: WidgetClockDto, size: Float) {
    val now by produceState(Date()) {
        while (true) {
            delay(1_000)
            value = Date()
        }
    }
    val time = (if (clock.hour24) "HH:mm" else "h:mm") + (if (clock.showSeconds) ":ss" else "") +
        (if (clock.hour24) "" else " a")
    Column(
        modifier = Modifier
            .background(hexColor(clock.backgroundColor, 0x00000000), RoundedCornerShape(4.dp))
            .padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            SimpleDateFormat(time, Locale.ENGLISH).format(now),
            color = hexColor(clock.textColor),
            fontSize = size.sp,
            fontWeight = FontWeight.Bold,
        )
        if (clock.showDate) {
            Text(SimpleDateFormat("EEE d MMM", Locale.ENGLISH).format(now), color = hexColor(clock.textColor), fontSize = (size * 0.6f).sp)
        }
    }
}

/** The picture at a server [url], loaded through [ThumbnailStore]; a placeholder until it arrives. */
@Composable
fun RemotePicture(url: String?, modifier: Modifier, alpha: Float) {
    val context = LocalContext.current
    val cached = url?.let { ThumbnailStore.get(ThumbnailStore.stableKey(it)) }
    val picture by produceState(cached, url) {
        // Starts again from the new address's cached copy, so the last picture is never kept.
        value = cached
        if (value == null && url != null) {
            value = withContext(Dispatchers.IO) {
                ThumbnailStore.load(context, ThumbnailStore.stableKey(url), null, url, false)
            }
        }
    }
    Box(modifier, contentAlignment = Alignment.Center) {
        val bmp = picture
        if (bmp != null) {
            Image(bmp, null, Modifier.fillMaxSize(), alpha = alpha, contentScale = ContentScale.Fit)
        } else {
            Icon(Icons.Filled.Image, null, tint = Color(0xFF9CA3AF))
        }
    }
}
