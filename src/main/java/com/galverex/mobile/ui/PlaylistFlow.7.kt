package com.galverex.mobile.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galverex.mobile.network.DeviceDto

// Keeps read access to the picked folder tree, if the provider allows it, and adds the folder.
private fun onFolderTreePicked(viewModel: PlaylistEditorViewModel, context: Context, uri: Uri?) {
    if (uri != null) {
        // takePersistableUriPermission throws when the provider offers no persistable grant; the
        // failure is ignored so the folder is still added, with access possibly lasting only as
        // long as the current grant.
        runCatching {
            context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        viewModel.addFolderUris(context, uri)
    }
}

// Closes the device picker and sends the playlist to the chosen display.
private fun sendPlaylistToTarget(
    viewModel: PlaylistEditorViewModel,
    context: Context,
    devicesState: MutableState<List<DeviceDto>?>,
    target: DeviceDto
) {
    // The picker is dismissed before sending starts; the toast appears only from the sendToDisplay
    // callback.
    devicesState.value = null
    viewModel.sendToDisplay(context, target) {
        Toast.makeText(context, "Playlist sent to ${target.name}", Toast.LENGTH_LONG).show()
    }
}

@Composable
private fun TransitionOptionList(
    selectedValue: String,
    onSelect: (String) -> Unit
) {
    // Caps the list at 360dp; longer option lists scroll inside it.
    Box(
        modifier = Modifier.heightIn(max = 360.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(0.dp)
        ) {
            playlistTransitionOptions.forEachIndexed { index, option ->
                val prevGroup = if (index > 0) playlistTransitionOptions[index - 1].group else null
                // A heading is written whenever the group differs from the previous option's, so
                // options of one group must sit next to each other or that heading repeats.
                if (index == 0 || prevGroup != option.group) {
                    Text(
                        text = option.group,
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(top = if (index == 0) 0.dp else 10.dp, bottom = 2.dp)
                    )
                }
                // Both the row and the radio button call onSelect, so tapping the label selects
                // too.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onSelect(option.value) }
                        .padding(vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RadioButton(
                        selected = selectedValue == option.value,
                        onClick = { onSelect(option.value) }
                    )
                    Text(option.label, modifier = Modifier.padding(start = 4.dp))
                }
            }
        }
    }
}
