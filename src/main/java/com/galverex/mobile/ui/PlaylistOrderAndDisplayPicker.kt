/*
 * Holds two private helpers for a playlist screen. One stores the view model's current playlist
 * order through ListOrderStore in a coroutine. The other shows a picker of displays with no
 * confirm button, so tapping a row is the only way to choose. Tapping a row passes that DeviceDto
 * to onPick, while Cancel or dismissing the dialog calls onDismiss.
 */
package com.galverex.mobile.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.prefs.ListOrderStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Saves the current playlist order (by id) under the given key.
private fun persistOrder(
    scope: CoroutineScope,
    context: Context,
    orderKey: String,
    vm: PlaylistListViewModel,
) {
    // launch returns at once and the save runs later, so the order is not yet stored when this
    // function returns.
    scope.launch {
        // The ids are read when the coroutine body runs, not when launch is called, and only ids
        // are kept, in list order; playlists with ids a, c, b save [a, c, b].
        ListOrderStore.saveOrder(context, orderKey, vm.playlists.map { it.id })
    }
}

// Dialog listing the displays a playlist can be sent to; tapping one picks it.
@Composable
private fun DisplayPickerDialog(
    title: String,
    displays: List<DeviceDto>,
    onPick: (DeviceDto) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},  // tap a display or cancel
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(title) },
        text = {
            if (displays.isEmpty()) {
                // With no displays there are no rows, so nothing can be picked and only Cancel or
                // dismissal closes the dialog.
                Text("Add a display first, then send this playlist to it.")
            } else {
                // The clickable modifier comes before padding, so the whole padded row responds to
                // a tap.
                LazyColumn { items(displays) { d ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onPick(d) }.padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // RoundedCornerShape(50) means 50 percent corners, which turns the 10dp
                        // square into a dot: primary color when online, gray otherwise.
                        Box(
                            Modifier.size(10.dp).clip(RoundedCornerShape(50))
                                .background(if (d.online) MaterialTheme.colorScheme.primary
                                    else Color(0xFF888888)),
                        )
                        Spacer(Modifier.width(10.dp))
                        Column {
                            Text(d.displayName, fontWeight = FontWeight.SemiBold)
                            // The subtitle falls back to status when modelLabel is null or empty;
                            // for an empty label on an offline device it shows "Offline".
                            Text(
                                d.modelLabel?.takeIf { it.isNotEmpty() } ?: (if (d.online) "Online" else "Offline"),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                } }
            }
        },
    )
}
