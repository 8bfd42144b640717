/*
 * Shows a storage usage card and a dialog for buying extra space. StorageSpaceCard fetches storage
 * info in a LaunchedEffect keyed on a reload counter, and each successful action bumps that
 * counter to refetch. The card draws a usage bar, the free allowance per display type, active
 * expansions and pending-payment requests. It also opens ExpandStorageDialog, which checks the
 * chosen size against the plan's block size and maximum, prices it, posts a request and then
 * switches to a payment prompt. Payment links open through a shared openPayment helper, which
 * turns a missing handler app into an error shown on the card.
 */
package com.galverex.mobile.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.CreateStorageRequestBody
import com.galverex.mobile.network.PaymentSubmitRefDto
import com.galverex.mobile.network.StorageInfoDto
import com.galverex.mobile.network.StoragePlansDto
import com.galverex.mobile.network.StorageRequestDto
import com.galverex.mobile.network.parseApiError
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * One binary gigabyte, 1,073,741,824 bytes, used as the divisor in formatBytes.
 */
private const val GB = (1024.0 * 1024.0 * 1024.0)

/** Human-readable size: 2_147_483_648 bytes -> "2.0 GB". */
private fun formatBytes(bytes: Long): String {
    // Sizes are in binary GB, but the TB step is decimal: 1000 GB shows as "1.0 TB". Locale.US
    // keeps the dot as the decimal separator.
    val gb = bytes / GB
    if (kotlin.math.abs(gb) >= 1000) return "%.1f TB".format(Locale.US, gb / 1000)
    // Two or more digits are dropped from large values: 150 GB of bytes shows "150 GB", while 1.5
    // GB shows "1.5 GB".
    if (kotlin.math.abs(gb) >= 1) return if (gb >= 100) "%.0f GB".format(Locale.US, gb) else "%.1f GB".format(Locale.US, gb)
    // Anything under 1 GB is shown in MB, and negative values are clamped to 0: 512 MiB shows "512
    // MB".
    return "%.0f MB".format(Locale.US, kotlin.math.max(0.0, bytes / (1024.0 * 1024.0)))
}

/** Integer rupees with Indian digit grouping: 4320 -> "₹4,320". */
private fun rupees(amount: Double): String =
    "₹" + java.text.NumberFormat.getIntegerInstance(Locale("en", "IN")).format(amount.toLong())

/**
 * Only exact multiples of 1000 become TB: 2000 gives "2 TB", but 1500 stays "1500 GB".
 */
private fun sizeLabel(gb: Int): String = if (gb >= 1000 && gb % 1000 == 0) "${gb / 1000} TB" else "$gb GB"

/**
 * An unparseable or missing timestamp yields an empty label rather than an exception.
 */
private fun dateLabel(iso: String?): String = runCatching {
    // The date keeps the timestamp's own offset and is not converted to the device time zone. A
    // null input makes parse throw inside runCatching, which yields "".
    OffsetDateTime.parse(iso).format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH))
}.getOrDefault("")

/**
 * Storage card: usage against the free allowance, active expansions with their end dates,
 * payment actions for pending requests, and the Expand flow.
 */
@Composable
fun StorageSpaceCard(modifier: Modifier = Modifier) {
    // The client is created once per composition. The dialog creates its own.
    val api = remember { ApiClient.create() }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var info by remember { mutableStateOf<StorageInfoDto?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Incrementing this counter restarts the LaunchedEffect below, which is how the card refreshes
    // after any change.
    var reload by remember { mutableStateOf(0) }
    var showExpand by remember { mutableStateOf(false) }

    // Runs on first composition and again on every reload change, cancelling any fetch still
    // running. On failure, info keeps its previous value, so stale data stays visible under the
    // error.
    LaunchedEffect(reload) {
        runCatching { api.storage().data }
            .onSuccess { info = it; error = null }
            .onFailure { error = it.parseApiError() }
    }

    // Shared by the card's UPI buttons and the dialog through onPay, so a failure from either
    // place is reported on the card.
    fun openPayment(link: String) {
        runCatching {
            // startActivity throws when no installed app can handle the payment URI. runCatching
            // turns that into the message below.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        }.onFailure {
            error = "No UPI app found. Pay GalveRex by cash or bank transfer."
        }
    }

    // The error is drawn outside the card, so it still shows before any data has loaded.
    error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = modifier.padding(12.dp)) }
    // Nothing but the error is drawn until the first fetch succeeds.
    val dto = info ?: return
    val space = dto.space
    // Fraction of the bar to fill, clamped to 0..1: 9 GB used of 10 GB gives 0.9, which also
    // switches the bar to the error colour. With a zero total, any usage counts as full.
    val pct = if (space.totalBytes > 0) {
        (space.usedBytes.toDouble() / space.totalBytes.toDouble()).coerceIn(0.0, 1.0)
    } else if (space.usedBytes > 0) 1.0 else 0.0
    // One part per display type that is present, e.g. 2 Direct displays at 5 GB each gives "2
    // Direct × 5 GB".
    val freeParts = buildList {
        if (space.directDisplays > 0) add("${space.directDisplays} Direct × ${dto.plans.freeGbPerDisplay.direct} GB")
        if (space.expertDisplays > 0) add("${space.expertDisplays} Expert × ${dto.plans.freeGbPerDisplay.expert} GB")
    }

    Card(modifier = modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    "Storage",
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    "${formatBytes(space.usedBytes)} of ${formatBytes(space.totalBytes)} used",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(8.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
            ) {
                // The inner box fills the pct share of the track's width.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(pct.toFloat())
                        .height(8.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(
                            if (pct >= 0.9) MaterialTheme.colorScheme.error
                            else MaterialTheme.colorScheme.primary
                        )
                )
            }
            // Parts are joined with " + ". With no qualifying displays, a fixed explanation is
            // shown instead.
            Text(
                "Free: " + (freeParts.takeIf { it.isNotEmpty() }?.joinToString(" + ")
                    ?: "none (no Direct or Expert display)"),
                style = MaterialTheme.typography.bodySmall
            )

            space.activeExpansions.forEach { e ->
                Text(
                    "Extra ${sizeLabel(e.sizeGb)} until ${dateLabel(e.validUntil)}",
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // This check uses availableBytes from the server, not pct, so the warning can appear
            // even when the bar is not full.
            if (space.availableBytes <= 0) {
                Text(
                    "Storage is full - new uploads are paused.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error
                )
            }

            // Requests still waiting for payment: pay via the UPI link, or report a cash / bank payment.
            dto.requests.filter { it.status == "pending_payment" }.forEach { p ->
                Text(
                    "Requested ${p.sizeLabel} × ${p.months} month${if (p.months > 1) "s" else ""} - " +
                        "${rupees(p.totalAmount)}, waiting for payment",
                    style = MaterialTheme.typography.bodySmall
                )
                // One action row per pending request, so each button acts on its own request id.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The UPI button appears only when the server sent a link. The cash or bank
                    // option is always offered.
                    p.upiLink?.let { link ->
                        Button(onClick = { openPayment(link) }) {
                            Text("Pay " + rupees(p.totalAmount) + " via UPI")
                        }
                    }
                    OutlinedButton(onClick = {
                        scope.launch {
                            runCatching {
                                // Sends an empty payment reference. On success the card refetches,
                                // so the request list reflects whatever status the server now
                                // reports.
                                api.submitStoragePayment(p.id, PaymentSubmitRefDto())
                            }.onSuccess {
                                reload += 1
                            }.onFailure {
                                error = it.parseApiError()
                            }
                        }
                    }) {
                        Text("Paid in cash or bank transfer")
                    }
                }
            }

            // The card only opens the dialog here. Sizes and prices come from dto.plans, which was
            // loaded with the card.
            OutlinedButton(onClick = { showExpand = true }, modifier = Modifier.fillMaxWidth()) {
                Text("Expand storage")
            }
        }
    }

    // The dialog stays open after a request is created. onCreated refreshes the card underneath,
    // so the new pending request appears there as well.
    if (showExpand) {
        ExpandStorageDialog(
            dto = dto.plans,
            onDismiss = { showExpand = false },
            onCreated = { reload += 1 },
            onPay = ::openPayment
        )
    }
}

/**
 * Works in two phases. First a form picks a size (preset or custom) and a duration and shows the
 * price. Once a request is created, the same dialog shows a payment prompt for it. Its state is
 * remembered locally and is lost when the caller stops composing it.
 */
@Composable
private fun ExpandStorageDialog(
    dto: StoragePlansDto,
    onDismiss: () -> Unit,
    onCreated: () -> Unit,
    onPay: (String) -> Unit
) {
    val api = remember { ApiClient.create() }
    val scope = rememberCoroutineScope()
    // Defaults to the first preset size, or to one block when there are no presets. The months
    // default works the same way, falling back to 1.
    var sizeGb by remember { mutableStateOf(dto.sizes.firstOrNull()?.sizeGb ?: dto.blockGb) }
    var custom by remember { mutableStateOf(false) }
    var customText by remember { mutableStateOf("150") }
    var months by remember { mutableStateOf(dto.months.firstOrNull() ?: 1) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var created by remember { mutableStateOf<StorageRequestDto?>(null) }

    // Empty custom text becomes 0, which fails validation.
    val size = if (custom) customText.toIntOrNull() ?: 0 else sizeGb
    // With blockGb 50 and maxCustomGb 1000, 150 is valid, 120 fails (120 % 50 = 20), and 1050 is
    // over the maximum.
    val valid = size >= dto.blockGb && size % dto.blockGb == 0 && size <= dto.maxCustomGb
    // Price is blocks times pricePerBlock, e.g. 150 GB with 50 GB blocks is 3 × pricePerBlock per
    // month. It is 0 when the size is invalid.
    val monthly = if (valid) (size.toDouble() / dto.blockGb) * dto.pricePerBlock else 0.0

    // Once a request exists, only the payment prompt is shown. The return skips the form below.
    created?.let { done ->
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                done.upiLink?.let { link ->
                    Button(onClick = { onPay(link) }) {
                        Text("GPay " + rupees(done.totalAmount))
                    }
                }
            },
            dismissButton = { TextButton(onClick = onDismiss) { Text("Pay in cash or bank transfer") } },
            title = { Text("Pay to activate") },
            text = {
                Text(
                    "${done.sizeLabel} for ${done.months} month${if (done.months > 1) "s" else ""}: " +
                        "${rupees(done.totalAmount)} (GST included).\n\nPay with UPI / Google Pay, " +
                        "or by cash or bank transfer to GalveRex. The space is added as soon as " +
                        "GalveRex receives the payment."
                )
            }
        )
        // Dismissing the prompt also closes the dialog. The request stays pending on the card.
        return
    }

    // Taps outside the dialog are ignored while a submit is in flight.
    AlertDialog(
        onDismissRequest = { if (!saving) onDismiss() },
        confirmButton = {
            Button(
                enabled = valid && !saving,
                onClick = {
                    saving = true
                    error = null
                    scope.launch {
                        // The request uses the size and months as they were when the button was
                        // pressed.
                        runCatching {
                            api.createStorageRequest(
                                CreateStorageRequestBody(sizeGb = size, months = months)
                            ).data
                        }.onSuccess {
                            // Setting created swaps the form for the payment prompt on the next
                            // recomposition.
                            created = it
                            onCreated()
                        }.onFailure {
                            error = it.parseApiError()
                        }
                        // Reset after both outcomes so the button works again after an error.
                        saving = false
                    }
                }
            ) { Text(if (saving) "Submitting..." else "Continue to payment") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !saving) { Text("Cancel") }
        },
        title = { Text("Expand storage") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // Preset chips plus a -1 "Custom" sentinel are laid out four per row.
                Text("Extra space", style = MaterialTheme.typography.bodySmall)
                (dto.sizes.map { it.sizeGb to it.label } + listOf(-1 to "Custom")).chunked(4).forEach { row ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Custom and preset selection are exclusive. A preset counts as selected
                        // only while custom is off.
                        row.forEach { (gb, label) ->
                            val selected = if (gb == -1) custom else (!custom && sizeGb == gb)
                            FilterChip(
                                selected = selected,
                                onClick = {
                                    if (gb == -1) {
                                        // Switching to custom keeps sizeGb, and switching back
                                        // keeps customText, so both choices survive toggling.
                                        custom = true
                                    } else {
                                        custom = false
                                        sizeGb = gb
                                    }
                                },
                                label = { Text(label) }
                            )
                        }
                    }
                }
                if (custom) {
                    // Only digits are kept, and at most six of them, so toIntOrNull never
                    // overflows an Int.
                    OutlinedTextField(
                        value = customText,
                        onValueChange = { customText = it.filter(Char::isDigit).take(6) },
                        label = { Text("Size in GB (multiple of ${dto.blockGb}, up to ${dto.maxCustomGb})") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                    )
                }
                Text("For", style = MaterialTheme.typography.bodySmall)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Month choices come from the server plan. Twelve gets a "(year)" label.
                    dto.months.forEach { m ->
                        FilterChip(
                            selected = months == m,
                            onClick = { months = m },
                            label = { Text(if (m == 12) "12 months (year)" else "$m month${if (m > 1) "s" else ""}") }
                        )
                    }
                }
                Spacer(Modifier.height(4.dp))
                // Total is the monthly price times the selected months: 3 blocks at pricePerBlock
                // for 6 months is 18 × pricePerBlock.
                if (valid) {
                    Text(
                        rupees(monthly * months),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineSmall
                    )
                    Text(
                        rupees(monthly) + " per month × $months - GST included",
                        style = MaterialTheme.typography.bodySmall
                    )
                } else {
                    // Shown instead of a price while the size fails validation. The submit button
                    // is disabled in the same case.
                    Text(
                        "Choose a size in steps of ${dto.blockGb} GB",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    )
}
