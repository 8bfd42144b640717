/*
 * Lets the user push one playlist to several displays and reports how that went. sendableDisplays
 * and playsPlaylist decide which displays qualify and which already run the playlist. The dialog
 * keeps a set of picked display ids, seeded from playsPlaylist, and passes the matching DeviceDto
 * objects to onSend in their original list order. Its sending flag locks every row and button
 * while true. sendPlaylistToDisplays sends to each display in turn and collects failure texts,
 * which sendResultMessage can turn into a single summary.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galverex.mobile.network.AuthSession
import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.network.GalveRexApi
import com.galverex.mobile.network.SendPlaylistRequest

/** Displays a playlist can be sent to: activated, not one-time, not read-only. */
fun sendableDisplays(devices: List<DeviceDto>): List<DeviceDto> =
    devices.filter { it.activated && !it.oneTimeActivation && !it.readOnly }

/** True when a display is showing the playlist right now. */
fun playsPlaylist(display: DeviceDto, playlistId: String): Boolean {
    // An ended plan wins over everything, so such a display never counts as playing, even when its
    // ids match.
    if (display.planEnded) return false
    // The chosen playlist takes precedence, and the running one is read only when nothing is
    // chosen: with chosen "B" and running "A", asking about "A" gives false.
    val current = display.chosenPlaylistId ?: display.runningPlaylistId
    // When both ids are null, current is null and never equals the non-null playlistId.
    return current == playlistId
}

/**
 * Sends the playlist to each picked display. Returns one message per failure —
 * an empty list means it all went well.
 */
suspend fun sendPlaylistToDisplays(
    api: GalveRexApi,
    playlistId: String,
    displays: List<DeviceDto>,
): List<String> {
    // An empty displays list sends nothing and returns an empty list, which reads as success.
    val failures = mutableListOf<String>()
    // Sends run one after another in list order, and a failure on one display does not stop the
    // rest.
    for (display in displays) {
        try {
            api.sendPlaylist(display.id, playlistId, SendPlaylistRequest(null))
        } catch (e: Exception) {
            // Each message is prefixed with the display name, so a joined summary shows which
            // display failed.
            failures += "${display.name}: ${AuthSession.handleError(e)}"
        }
    }
    return failures
}

/** One sentence about what happened, for full, partial or no success. */
fun sendResultMessage(playlistName: String, total: Int, failed: List<String>): String {
    // Counts successes as total minus failures: with total 3 and one failure, ok is 2, giving
    // "sent to 2 of 3 displays." followed by that failure.
    val ok = total - failed.size
    // The noun follows total, not ok, so total 1 reads "display" and total 2 with one failure
    // still reads "displays".
    val noun = if (total == 1) "display" else "displays"
    return when {
        failed.isEmpty() -> "\"$playlistName\" sent to $total $noun"
        // This case is checked after the empty case, so total 0 with no failures yields "sent to 0
        // displays" instead of the failure text.
        ok == 0 -> "Could not send \"$playlistName\". ${failed.joinToString("; ")}"
        else -> "\"$playlistName\" sent to $ok of $total $noun. ${failed.joinToString("; ")}"
    }
}

/**
 * Lets you choose which displays should play [playlistName] — including any
 * where it is not playing yet.
 *
 * The displays already on it are ticked on open. The send button stays
 * disabled while none is picked.
 */
@Composable
fun SendToDisplaysDialog(
    playlistId: String,
    playlistName: String,
    displays: List<DeviceDto>,
    sending: Boolean,
    onSend: (List<DeviceDto>) -> Unit,
    onDismiss: () -> Unit,
) {
    // Tick the displays already playing it.
    var picked by remember(displays) {
        // Because remember is keyed on displays, passing a new list discards the user's ticks and
        // re-seeds them from what is playing.
        mutableStateOf(
            displays.filter { playsPlaylist(it, playlistId) }.map { it.id }.toSet(),
        )
    }
    // This compares sizes only, and picked holds ids taken from the current displays list.
    val allPicked = displays.isNotEmpty() && picked.size == displays.size

    // Back presses and outside taps are ignored while sending, so the dialog cannot close in the
    // middle of a send.
    AlertDialog(
        onDismissRequest = { if (!sending) onDismiss() },
        title = { Text("Play \"$playlistName\" on") },
        text = {
            if (displays.isEmpty()) {
                Text("Add a display first, then send this playlist to it.")
            } else {
                Column {
                    // This reflects what the displays report, not the user's current ticks, so the
                    // hint stays fixed while the user toggles rows.
                    val playing = displays.any { playsPlaylist(it, playlistId) }
                    Text(
                        if (playing) {
                            "Ticked: the displays playing it now. Tick others to play it there too."
                        } else {
                            "It is not playing on any display. Tick where it should play."
                        },
                        modifier = Modifier.padding(bottom = 6.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )

                    // The "All" row appears only when there is more than one display.
                    if (displays.size > 1) {
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable(enabled = !sending) {
                                // Clears everything only when all are already picked. A partial
                                // pick becomes a full pick.
                                picked = if (allPicked) emptySet() else displays.map { it.id }.toSet()
                            },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Passing a null onCheckedChange leaves taps to the Row's clickable,
                            // so the box and the label toggle together.
                            Checkbox(checked = allPicked, onCheckedChange = null, enabled = !sending)
                            Text("All displays (${displays.size})", fontWeight = FontWeight.SemiBold)
                        }
                        HorizontalDivider()
                    }

                    LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                        // Keying by id keeps each row matched to its display when the list is
                        // reordered.
                        items(displays, key = { it.id }) { display ->
                            val selected = display.id in picked
                            Row(
                                modifier = Modifier.fillMaxWidth().clickable(enabled = !sending) {
                                    // Adds or removes only this display's id. The other picks stay
                                    // as they are.
                                    picked = if (selected) picked - display.id else picked + display.id
                                },
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Checkbox(checked = selected, onCheckedChange = null, enabled = !sending)
                                Column(modifier = Modifier.padding(vertical = 6.dp)) {
                                    Text(display.name)
                                    Text(
                                        displayNote(display, playlistId),
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onSend(displays.filter { it.id in picked }) },
                enabled = picked.isNotEmpty() && !sending,
            ) {
                // The spinner replaces the label while sending. Exactly one pick reads "Play
                // here", and more reads "Play on N".
                if (sending) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                else Text(if (picked.size == 1) "Play here" else "Play on ${picked.size}")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !sending) { Text("Cancel") }
        },
    )
}

/**
 * Combines reachability and playsPlaylist into one of four notes, checking reachability first.
 */
fun displayNote(display: DeviceDto, playlistId: String): String {
    val reachable = display.isReachable
    val playing = playsPlaylist(display, playlistId)
    return when {
        reachable && playing -> "Online · playing it now"
        reachable -> "Online"
        // Reached only for unreachable displays, for example an offline display already on the
        // playlist.
        playing -> "Offline · plays it when it is back"
        else -> "Offline · gets it when it is back"
    }
}
