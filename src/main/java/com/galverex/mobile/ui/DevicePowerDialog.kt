/*
 * Asks the user to confirm a wake or sleep action for one device, then sends the matching request
 * in a coroutine and reports the outcome. The busy flag is the only local state. It is set when
 * the user confirms, and it is cleared once a result has been shown. After each attempt,
 * successful or not, onDone is called so the caller can close the dialog.
 */
package com.galverex.mobile.ui

import android.widget.Toast
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.parseApiError
import kotlinx.coroutines.launch

// Confirmation dialog for waking a screen or putting it to sleep. While the request is running the
// dialog can't be dismissed and both buttons are disabled; the result is shown as a toast.
@Composable
fun DevicePowerDialog(
    deviceId: String,
    deviceName: String,
    turnOn: Boolean,
    onDone: () -> Unit,
) {
    val context = LocalContext.current
    // The scope is bound to this composition, so a request still running is cancelled if the
    // dialog leaves the screen.
    val scope = rememberCoroutineScope()

    // Remembered so the flag survives recompositions between the click and the request finishing.
    var busy by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = { if (!busy) onDone() },
        title = { Text(if (turnOn) "Wake $deviceName?" else "Put $deviceName to sleep?") },
        text = {
            Text(
                if (turnOn) "The screen comes on within about 30 seconds and plays, also outside its " +
                    "power schedule's hours, until the schedule's next switch time."
                else "The screen goes dark within about 30 seconds. It stays asleep until you press Wake, " +
                    "or until its power schedule's next switch time."
            )
        },
        confirmButton = {
            TextButton(
                onClick = {
                    busy = true
                    scope.launch {
                        // Wraps both client creation and the call, so any thrown error becomes a
                        // failed Result instead of escaping the coroutine.
                        val result = runCatching {
                            val api = ApiClient.create()
                            if (turnOn) api.powerOnDevice(deviceId) else api.powerOffDevice(deviceId)
                        }
                        // For example, a successful sleep request for "Lobby" shows "Lobby goes to
                        // sleep within about 30 seconds". A failure shows whatever parseApiError
                        // makes of the exception.
                        val message = result.fold(
                            onSuccess = {
                                if (turnOn) "$deviceName wakes within about 30 seconds"
                                else "$deviceName goes to sleep within about 30 seconds"
                            },
                            onFailure = { parseApiError(it) },
                        )
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                        // Cleared before onDone, so the buttons are enabled again if the caller
                        // keeps the dialog shown.
                        busy = false
                        onDone()
                    }
                },
                enabled = !busy,
            ) {
                // Color.Unspecified keeps the button's default text color, so only the Sleep label
                // is drawn red.
                Text(
                    text = if (turnOn) "Wake" else "Sleep",
                    color = if (turnOn) Color.Unspecified else Color(0xFFD32F2F),
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDone, enabled = !busy) { Text("Cancel") }
        },
    )
}
