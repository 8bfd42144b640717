package com.galverex.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.galverex.mobile.network.DisplayMessageDto
import com.galverex.mobile.network.DisplayMessageOptionsDto

/**
 * Shows one message as a card. The buttons only write into the composing and stopping state
 * holders, so the caller decides what happens next.
 */
@Composable
internal fun InstantMessageCard(
    m: DisplayMessageDto,
    options: MutableState<DisplayMessageOptionsDto?>,
    composing: MutableState<ComposeStart?>,
    stopping: MutableState<DisplayMessageDto?>,
) {
    Column(
        Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Aperçu miniature du bandeau (couleurs du message)
        Text(
            text = (if (m.emergency) "⚠ " else "") + m.text,
            color = hexColor(m.textColor),
            fontWeight = FontWeight.Bold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    hexColor(m.backgroundColor, 0xFF111827),
                    RoundedCornerShape(8.dp),
                )
                .padding(10.dp),
        )
        // Any style other than "fullscreen" is labelled as a scrolling strip.
        Text(
            "${if (m.style == "fullscreen") "Full screen" else "Scrolling strip"}" +
                "${if (m.emergency) " · Emergency" else ""} · ${plural(m.deviceCount, "display")}",
            style = MaterialTheme.typography.bodySmall,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                when {
                    // Active is checked first, so an active message shows its end time even if
                    // stoppedAt is set. An inactive message without stoppedAt counts as having
                    // ended on schedule.
                    m.active -> "Showing until ${shortTime(m.endsAt)}"
                    m.stoppedAt != null -> "Stopped ${shortTime(m.stoppedAt)}"
                    else -> "Ended ${shortTime(m.endsAt)}"
                },
                color = if (m.active) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.weight(1f),
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Duplicate is offered for active and ended messages alike. Without loaded options the
            // composer still opens, with a null preset.
            OutlinedButton(onClick = {
                // Reopens the composer prefilled from this message when options are loaded
                composing.value = ComposeStart(options.value?.let { presetFrom(m, it, true) })
            }) { Text("Duplicate") }
            // Only active messages can be stopped. This only records the target in stopping and
            // makes no API call.
            if (m.active) {
                OutlinedButton(onClick = { stopping.value = m }) { Text("Stop") }
            }
        }
    }
}
