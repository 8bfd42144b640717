package com.galverex.mobile.ui

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.galverex.mobile.network.DeviceDto

@Composable
fun DisplayPickerDialog(
    title: String,
    displays: List<DeviceDto>,
    onPick: (DeviceDto) -> Unit,
    onDismiss: () -> Unit,
) {
    // There is no confirm button because tapping a display is the confirm action.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            if (displays.isEmpty()) {
                // With no displays, the list is replaced by this hint and only Cancel remains.
                Text("Add a display first, then send this playlist to it.")
            } else {
                LazyColumn {
                    items(displays) { d ->
                        TextButton(onClick = { onPick(d) }) {
                            Text(d.name)
                        }
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
    )
}
