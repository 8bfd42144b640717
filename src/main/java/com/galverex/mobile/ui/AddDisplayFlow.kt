/*
 * Compose screens for adding a display to the account by QR code and then choosing and paying for
 * its plan. AddDisplayScreen starts QrScanActivity and parses its payload with DisplayQr.parse. It
 * previews the display through the scan call, then asks for a mounting (MountingChoice over
 * MOUNTINGS), a name and an optional partner code before the add call, and passes the new device
 * id to onActivated. DisplayActivationScreen loads a device's activation data, offers plan chips
 * and periods, and hands payment to requestPricing and requestActivation, reloading after the app
 * returns from the background. In both screens a busy flag disables the actions while a request
 * runs, and exceptions become an on-screen error through parseApiError.
 */
package com.galverex.mobile.ui

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.galverex.mobile.QrScanActivity
import com.galverex.mobile.network.AddDisplayRequest
import com.galverex.mobile.network.DisplayActivationDto
import com.galverex.mobile.network.DisplayQr
import com.galverex.mobile.network.ScanDisplayRequest
import com.galverex.mobile.network.ScannedDisplayDto
import com.galverex.mobile.network.displayClaimApi
import com.galverex.mobile.network.parseApiError
import kotlinx.coroutines.launch
import java.text.NumberFormat
import java.util.Locale

/**
 * The four mounting options in display order: chunked(2) in MountingChoice puts the first two in
 * the top row. Each rotation string is both the selection key and the value sent as
 * AddDisplayRequest.rotation. wide selects a landscape outline in MountingIcon, and flipped draws
 * its chevron pointing down.
 */
internal val MOUNTINGS = listOf(
    Mounting("normal", "Landscape", wide = true, flipped = false),
    Mounting("left", "Portrait", wide = false, flipped = false),
    Mounting("upsideDown", "Reverse Landscape", wide = true, flipped = true),
    Mounting("right", "Reverse Portrait", wide = false, flipped = true)
)

/**
 * A linked map, so the plan chips always appear in this order (single, direct, expert), whatever
 * order the server lists its choices in; filterKeys keeps this order.
 */
internal val PLAN_NAMES = linkedMapOf(
    "single" to "Single",
    "direct" to "Direct",
    "expert" to "Expert"
)

/**
 * Descriptions shown under the plan chips. The single entry starts mid-sentence because the screen
 * puts the formatted price in front of it, for example "₹499 for 30 days of Direct…".
 */
private val PLAN_NOTES = mapOf(
    "single" to "for 30 days of Direct. Buy it again any time for 30 more days. Without it the display keeps playing its last playlist, without updates, messages or widgets.",
    "direct" to "Standard displays: playlists, schedules, messages and widgets.",
    "expert" to "4K displays, Ads & Analytics and a GalveRex Stream Manager."
)

/**
 * Schematic mount illustration: the screen outline plus an arrow showing how the screen is
 * flipped.
 */
@Composable
private fun MountingIcon(mounting: Mounting, color: Color) {
    // Sizes are fractions of the 56dp canvas, so the drawing scales with density. A wide screen
    // uses 88% of the width and 50% of the height, and a tall one the reverse. At 168 px, a wide
    // outline is about 148 x 84, with left about 10 and top 42.
    Canvas(modifier = Modifier.size(56.dp)) {
        val screenW = if (mounting.wide) size.width * 0.88f else size.width * 0.50f
        val screenH = if (mounting.wide) size.height * 0.50f else size.height * 0.88f
        val left = (size.width - screenW) / 2f
        val top = (size.height - screenH) / 2f
        drawRoundRect(
            color = color,
            topLeft = Offset(left, top),
            size = Size(screenW, screenH),
            cornerRadius = CornerRadius(6f, 6f),
            style = Stroke(width = 5f)
        )
        // The flip arrow on the screen: an up-pointing chevron, mirrored upside-down for flips.
        val ax = size.width / 2f
        // Not flipped, the apex sits 10 px below the outline's top and the base 12 px lower, so
        // the chevron points up. Flipped, the apex sits 10 px above the bottom and the base 12 px
        // higher, so it points down. With top 42 and height 84, a flipped apex is at 116 and its
        // base at 104.
        val ay = if (mounting.flipped) top + screenH - 10f else top + 10f
        val tip = if (mounting.flipped) ay - 12f else ay + 12f
        // A closed triangle 20 px wide, filled by drawPath because no stroke style is given.
        val chevron = Path().apply {
            moveTo(ax - 10f, tip)
            lineTo(ax, ay)
            lineTo(ax + 10f, tip)
            close()
        }
        drawPath(chevron, color)
    }
}

/** 2x2 grid of mounting options with illustrations; onPick gets the rotation value. */
@Composable
internal fun MountingChoice(rotation: String?, onPick: (String) -> Unit) {
    // Two rows of two cards, and weight(1f) gives both cards in a row equal width. A card is
    // highlighted only when rotation equals its rotation string, so a null rotation leaves all
    // four unselected.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        MOUNTINGS.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                row.forEach { mounting ->
                    val selected = rotation == mounting.rotation
                    // A selected card gets a 2dp primary border and a primary-coloured icon; the
                    // others get a 1dp outlineVariant border.
                    OutlinedCard(
                        onClick = { onPick(mounting.rotation) },
                        modifier = Modifier.weight(1f),
                        border = BorderStroke(
                            if (selected) 2.dp else 1.dp,
                            if (selected) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.outlineVariant
                        )
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 8.dp, vertical = 14.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            MountingIcon(
                                mounting,
                                color = if (selected) MaterialTheme.colorScheme.primary
                                else MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            Text(
                                mounting.label,
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Scan-to-add flow: scan the display's QR code → preview → pick the orientation → display
 * name → add to the account.
 *
 * @param onActivated called with the new device id after a successful add; the caller opens its
 * activation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddDisplayScreen(onBack: () -> Unit, onActivated: (String) -> Unit) {
    // The system back gesture does the same as the toolbar arrow: it calls onBack.
    androidx.activity.compose.BackHandler(onBack = onBack)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // qr holds the parsed pin and claim that the add call needs later, and scanned holds the
    // server's preview. The content shows the waiting view while scanned is null.
    var qr by remember { mutableStateOf<DisplayQr?>(null) }
    var scanned by remember { mutableStateOf<ScannedDisplayDto?>(null) }
    var name by rememberSaveable { mutableStateOf("") }
    // Partner code typed by the owner; only asked for when the display has no partner yet.
    var partnerCode by rememberSaveable { mutableStateOf("") }
    var rotation by rememberSaveable { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // The result of QrScanActivity arrives here. A cancelled or failed scan returns early and
    // leaves all state, including any earlier error, unchanged.
    val scanLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
        val payload = result.data?.getStringExtra(QrScanActivity.EXTRA_PAYLOAD)
        // A payload that DisplayQr.parse rejects shows an error and does not call the server.
        val parsed = DisplayQr.parse(payload)
        if (parsed == null) {
            error = "This is not a GalveRex display QR code. Scan the code on the display's setup screen."
            return@rememberLauncherForActivityResult
        }
        // qr is stored before the scan request, so it is already set when the preview arrives.
        // busy disables the scan button until the finally block resets it on every path.
        qr = parsed
        error = null
        busy = true
        scope.launch {
            try {
                val r = displayClaimApi().scan(ScanDisplayRequest(parsed.pin, parsed.claim))
                if (r.success && r.data != null) {
                    // name is filled only when blank, so a name the owner typed, or kept through
                    // scanAnother, survives a new scan.
                    scanned = r.data
                    if (name.isBlank()) name = r.data.suggestedName
                } else {
                    // A response that reports failure, or has no data, gets a generic message. A
                    // thrown exception gets parseApiError's text instead.
                    error = "Request failed"
                }
            } catch (e: Exception) {
                error = parseApiError(e)
            } finally {
                busy = false
            }
        }
    }

    // An explicit Intent to QrScanActivity. Its result always comes back through scanLauncher's
    // callback above.
    fun openScanner() {
        scanLauncher.launch(Intent(context, QrScanActivity::class.java))
    }

    // Drops the scanned display, and its suggested name unless the owner typed another, then scans again.
    fun scanAnother() {
        // The name is cleared only when it still equals the old suggestion. For example, with a
        // suggestion of "Lobby 2" and a typed name of "Reception", the name is kept, and the next
        // scan will not replace it. rotation is reset so the mounting step is asked again.
        if (name == scanned?.suggestedName) name = ""
        scanned = null; qr = null; rotation = null
        openScanner()
    }

    // Open the camera straight away.
    // rememberSaveable so a re-entered composition does not relaunch the scanner.
    var asked by rememberSaveable { mutableStateOf(false) }
    // LaunchedEffect(Unit) runs each time the screen enters composition, but asked survives in
    // saved state, so only the first entry opens the camera. Later scans go through the button.
    LaunchedEffect(Unit) {
        if (!asked) {
            asked = true
            openScanner()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Add Display") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                colors = galverexTopBarColors()
            )
        }
    ) { pad ->
        Column(
            modifier = Modifier
                .padding(pad)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // A local copy so the null check smart-casts. The content has three stages: waiting
            // for a scan, choosing the mounting, then the name and add form.
            val preview = scanned
            if (preview == null) {
                // Waiting for the camera.
                Text(
                    "Open GalveRex Expert Player on the display. Its setup screen shows a QR " +
                        "code: scan it to add the display to your account.",
                    style = MaterialTheme.typography.bodyMedium
                )
                if (error != null) {
                    Text(error!!, color = MaterialTheme.colorScheme.error)
                }
                if (busy) CircularProgressIndicator()
                Button(
                    onClick = { openScanner() },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Scan Display QR") }
            } else {
                // Scanned: show the display's preview.
                Card(modifier = Modifier.fillMaxWidth()) {
                    ScannedDisplayHeader(preview)
                }
                // A null or unknown rotation string finds no mounting, so the picker is shown
                // again.
                val mounting = MOUNTINGS.find { it.rotation == rotation }
                if (mounting == null) {
                    // No orientation chosen yet → nothing else to configure.
                    Text("How is this screen mounted?", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                    Text(
                        "Choose how the screen hangs, so your playlists show the right way up.",
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Picking a mounting sets rotation, which switches this branch to the form.
                    // "Change" below sets it back to null.
                    MountingChoice(rotation = rotation) { rotation = it }
                    TextButton(
                        onClick = { scanAnother() },
                        enabled = !busy
                    ) { Text("Scan a different display") }
                } else {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "Orientation: ${mounting.label}",
                            modifier = Modifier.weight(1f),
                            fontWeight = FontWeight.SemiBold
                        )
                        TextButton(onClick = { rotation = null }, enabled = !busy) { Text("Change") }
                    }
                    // Input is cut to 100 characters, so pasted text cannot grow past that.
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it.take(100) },
                        label = { Text("Display name") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // listOfNotNull drops a null code, and ifBlank drops a blank name. A code of
                    // "P-17" with an empty name shows "Partner: P-17".
                    val partner = preview.partner
                    if (partner != null) {
                        // The display already has a partner: show it instead of the input.
                        Text(
                            "Partner: " + listOfNotNull(partner.code, partner.name.ifBlank { null }).joinToString(" "),
                            style = MaterialTheme.typography.bodyMedium
                        )
                    } else {
                        // Limited to 20 characters. A blank entry is sent as null by the add call.
                        OutlinedTextField(
                            value = partnerCode,
                            onValueChange = { partnerCode = it.take(20) },
                            label = { Text("Partner code (optional)") },
                            supportingText = { Text("Partner who sold or installed this display") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                    if (error != null) {
                        Text(error!!, color = MaterialTheme.colorScheme.error)
                    }
                    // Enabled only when not busy and the name has non-space text. If qr is null,
                    // the click returns before busy is set, so nothing changes.
                    Button(
                        onClick = {
                            val current = qr ?: return@Button
                            busy = true
                            error = null
                            scope.launch {
                                try {
                                    // rotation!! holds because this form is only shown once a
                                    // mounting matched rotation. The name is trimmed, and a
                                    // partner code of "  " becomes null.
                                    val r = displayClaimApi().add(
                                        AddDisplayRequest(
                                            pin = current.pin,
                                            claim = current.claim,
                                            name = name.trim(),
                                            rotation = rotation!!,
                                            partnerCode = partnerCode.trim().ifEmpty { null }
                                        )
                                    )
                                    // A response without a device id is turned into an exception,
                                    // so every failure reaches the single catch below. busy is
                                    // reset only there. On success it stays true while onActivated
                                    // leaves the screen, which keeps the buttons disabled.
                                    val deviceId = r.data?.device?.id
                                        ?: throw RuntimeException("Could not add the display")
                                    // The sync is started before onActivated, so it is already
                                    // requested when the caller navigates away.
                                    SyncScheduler.syncNow(context)
                                    // onActivated runs inside the coroutine after the sync
                                    // request, with busy still true.
                                    onActivated(deviceId)
                                } catch (e: Exception) {
                                    error = parseApiError(e)
                                    busy = false
                                }
                            }
                        },
                        enabled = !busy && name.isNotBlank(),
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Add to My Account") }
                    TextButton(
                        onClick = { scanAnother() },
                        enabled = !busy
                    ) { Text("Scan a different display") }
                }
            }
        }
    }
}

/** Shows the display's plan and lets the owner pay online or ask to pay GalveRex directly. */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun DisplayActivationScreen(deviceId: String, onBack: () -> Unit) {
    // The system back gesture calls onBack, as in AddDisplayScreen.
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // data stays null until the first successful load. A later failed reload keeps the old data
    // and shows the error above it.
    var data by remember { mutableStateOf<DisplayActivationDto?>(null) }
    // The state holders are handed to the pay and request helpers, which write to them.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // A counter whose only job is to change: each increment restarts the loading effect keyed on
    // it.
    val reloadState = remember { mutableStateOf(0) }
    var reload by reloadState
    // plan and period survive recreation. period is cleared whenever another plan chip is picked.
    var plan by rememberSaveable { mutableStateOf<String?>(null) }
    val periodState = rememberSaveable { mutableStateOf<String?>(null) }
    var period by periodState

    // Reload once the app comes back after having been stopped.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // stopped is local to this effect, so only a resume that follows a stop reloads. The first
    // resume after opening does not. For example, Pay Online opens the browser (ON_STOP), and
    // returning (ON_RESUME) moves reload from 0 to 1. The observer is removed when the screen
    // leaves or the lifecycle changes.
    DisposableEffect(lifecycle) {
        var stopped = false
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) stopped = true
            if (event == Lifecycle.Event.ON_RESUME && stopped) {
                stopped = false
                reload++
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Runs on entry and again on each reload increment or device change. The old error is cleared
    // first, so a successful reload hides it.
    LaunchedEffect(deviceId, reload) {
        error = null
        try {
            val activation = displayClaimApi().activation(deviceId).data
            data = activation
            // Keep the chosen plan while it is still offered, else take the first one.
            if (plan == null || activation.choices.none { it.plan == plan }) {
                plan = activation.choices.firstOrNull()?.plan
            }
        } catch (e: Exception) {
            error = parseApiError(e)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Activate Display") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                colors = galverexTopBarColors()
            )
        }
    ) { pad ->
        Column(
            modifier = Modifier
                .padding(pad)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            val current = data
            // The error is shown above everything. The spinner appears only while there is neither
            // data nor an error, so a failed first load shows just the message.
            if (error != null) {
                Text(error!!, color = MaterialTheme.colorScheme.error)
            }
            if (current == null) {
                if (error == null) CircularProgressIndicator()
            } else {
                Text(
                    current.device.name,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleLarge
                )
                Text("Plan: " + current.planStatusLabel, style = MaterialTheme.typography.bodyMedium)
                if (current.device.waitingForSetup) {
                    Text(
                        "The display waits on its setup screen and starts by itself as soon as the plan is paid.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // While a payment request is open, a card lets the owner cancel it. On success,
                // reload++ fetches the status again, and busy is reset in finally on every path.
                val request = current.openRequest
                if (request != null) {
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Column(
                            modifier = Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Text("A cash or UPI payment request is open.", fontWeight = FontWeight.SemiBold)
                            TextButton(
                                onClick = {
                                    busy = true
                                    error = null
                                    scope.launch {
                                        try {
                                            displayClaimApi().cancelRequest(deviceId)
                                            reload++
                                        } catch (e: Exception) {
                                            error = parseApiError(e)
                                        } finally {
                                            busy = false
                                        }
                                    }
                                },
                                enabled = !busy
                            ) { Text("Cancel Request") }
                        }
                    }
                }
                // Plans offered by the server but missing from PLAN_NAMES get no chip, though plan
                // can still default to one of them.
                if (current.choices.isNotEmpty()) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        PLAN_NAMES.filterKeys { key -> current.choices.any { it.plan == key } }
                            .forEach { (key, label) ->
                                FilterChip(
                                    selected = plan == key,
                                    onClick = { plan = key; period = null },
                                    label = { Text(label) }
                                )
                            }
                    }
                    // The period choice falls through three steps. With monthly and annual options
                    // and period null: there is no match, singleOrNull is null because there are
                    // two options, so annual is taken. If none of these steps matches, choice is
                    // null and the price and pay buttons are hidden.
                    val options = current.choices.filter { it.plan == plan }
                    // The picked period, else the only option, else the annual one.
                    val choice = options.firstOrNull { it.period == period }
                        ?: options.singleOrNull()
                        ?: options.firstOrNull { it.period == "annual" }
                    // PLAN_NOTES[null] is null, so no note shows without a plan. For single, the
                    // first option's price is put in front of the note, with 0 when there are no
                    // options.
                    var note = PLAN_NOTES[plan]
                    if (note != null) {
                        if (plan == "single") {
                            note = "\u20b9" + formatRupees(options.firstOrNull()?.price ?: 0) + " " + note
                        }
                        Text(note, style = MaterialTheme.typography.bodySmall)
                    }
                    // Period chips appear only when there are at least two options.
                    // ActivationPeriodChips gets periodState so that a tap can change period.
                    if (options.size > 1) {
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            ActivationPeriodChips(options, choice, periodState)
                        }
                    }
                    if (choice != null) {
                        Text(
                            choice.label + ": \u20b9" + formatRupees(choice.price) + " (GST included)",
                            fontWeight = FontWeight.SemiBold
                        )
                        // This lambda never resets busy. Only requestPricing, which receives
                        // busyState, can. The rupee amount and GST text come from the chosen
                        // option.
                        Button(
                            onClick = {
                                busy = true
                                error = null
                                // The signed-in link opens in a browser tab; the lifecycle
                                // observer reloads the status on return.
                                scope.launch { requestPricing(context, deviceId, choice, errorState, busyState) }
                            },
                            enabled = !busy,
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("Pay Online") }
                        Text(
                            "Opens displayhub.example here, already signed in: pay by UPI, card or net banking. The display is activated as soon as the payment is confirmed.",
                            style = MaterialTheme.typography.bodySmall
                        )
                        // requestActivation also receives reloadState, so it can trigger a new
                        // fetch of the activation data.
                        OutlinedButton(
                            onClick = {
                                busy = true
                                error = null
                                scope.launch { requestActivation(deviceId, choice, context, reloadState, errorState, busyState) }
                            },
                            enabled = !busy,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // The same call is labelled as an update while a request is already
                            // open.
                            Text(if (current.openRequest == null) "Pay GalveRex Directly" else "Update the Request")
                        }
                        Text(
                            "Pay GalveRex by cash or UPI instead: GalveRex activates the display once the payment is received.",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // The partner line is shown only in the plan branch, with the same joining
                    // rules as on the add screen.
                    val partner = current.partner
                    if (partner != null) {
                        Row {
                            Text(
                                "Partner: " + listOfNotNull(partner.code, partner.name.ifBlank { null }).joinToString(" "),
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                } else {
                    // The server offered no choices, so there are no chips or pay buttons.
                    Text(
                        "This display does not need a new plan now.",
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
    }
}

/**
 * Grouping follows the en-IN locale, with no decimals, because the amount is an Int. For example,
 * 4999 gives "4,999".
 */
internal fun formatRupees(amount: Int): String =
    NumberFormat.getIntegerInstance(Locale("en", "IN")).format(amount)
