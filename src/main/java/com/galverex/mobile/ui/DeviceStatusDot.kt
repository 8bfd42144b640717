/*
 * Shows a device's online state as a colored dot next to its name and an Online/Offline label, and
 * formats a subscription line. The dot and the label use the same color test, and the subscription
 * line's text comes from subscriptionStatusDisplay.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A null or blank label falls back on oneTime: the label " " with oneTime true gives "Subscription
 * Status: Single", and with false gives "Subscription Status: No plan".
 */
fun subscriptionStatusDisplay(label: String?, oneTime: Boolean = false): String =
    "Subscription Status: ${label?.takeIf { it.isNotBlank() } ?: if (oneTime) "Single" else "No plan"}"

@Composable
fun DeviceStatusDot(online: Boolean, modifier: Modifier = Modifier) {
    // The caller's modifier comes first in the chain, and the 8dp size and circular background are
    // then added to it.
    Box(
        modifier
            .size(8.dp)
            .background(if (online) StatusOnlineColor else StatusOfflineColor, CircleShape),
    )
}

@Composable
fun DeviceNameWithStatus(name: String, online: Boolean, modifier: Modifier = Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        DeviceStatusDot(online)
        Text(name, style = MaterialTheme.typography.titleMedium)
        // Uses the same online test as the dot, so the label's color and the dot's color always
        // match.
        Text(
            if (online) "Online" else "Offline",
            color = if (online) StatusOnlineColor else StatusOfflineColor,
            style = MaterialTheme.typography.labelSmall,
            fontSize = 11.sp,
            lineHeight = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
fun DeviceSubscriptionStatusLine(label: String?, oneTime: Boolean = false, modifier: Modifier = Modifier) {
    Text(
        subscriptionStatusDisplay(label, oneTime),
        modifier = modifier,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}
