package com.galverex.mobile.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galverex.mobile.prefs.SessionStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/** The appearance switch: on means the dark scheme, the `dark_mode` key that [GalveRexTheme] reads. */
object AppAppearance {
    fun switchedOn(store: SessionStore): Flow<Boolean> = store.darkMode.map { it == true }
}

/** A switch row that saves the dark-mode choice; the theme follows as soon as it is stored. */
@Composable
fun AppearanceModeCard(store: SessionStore, appearanceOn: Boolean, scope: CoroutineScope) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text("Dark mode", fontWeight = FontWeight.SemiBold)
            Text("Dark colours for the whole app.", style = MaterialTheme.typography.bodySmall)
        }
        Switch(
            checked = appearanceOn,
            onCheckedChange = { on -> scope.launch { store.saveDarkMode(on) } },
        )
    }
}
