package com.galverex.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galverex.mobile.network.ScannedDisplayDto

/**
 * The scanned display's preview: its suggested name, then model, Android and app version on one
 * line (missing parts are left out), and a note when the display is already in an account.
 */
@Composable
fun ScannedDisplayHeader(preview: ScannedDisplayDto) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            preview.suggestedName.ifBlank { "Display" },
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium
        )
        val details = listOfNotNull(
            preview.hardwareModel,
            preview.osVersion?.let { "Android $it" },
            preview.appVersion?.let { "App $it" }
        )
        if (details.isNotEmpty()) {
            Text(details.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
        }
        if (preview.alreadyAdded != null) {
            Text("This display is already added to an account.", style = MaterialTheme.typography.bodySmall)
        }
    }
}
