/*
 * Builds the Controls screen as a scrolling column of cards inside a scaffold with a back-enabled
 * top bar. Three rows only call back to the caller for navigation, while the storage and
 * appearance cards render in place. The appearance state is collected once here from AppAppearance
 * and handed down with a screen-level coroutine scope.
 */
package com.galverex.mobile.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.galverex.mobile.prefs.SessionStore

/**
 * One place for everything that talks to a running screen or plans around it:
 * instant messages, widgets, the power schedule, storage space and the
 * appearance switch.
 */
@Composable
fun ControlsScreen(
    sessionStore: SessionStore,
    onBack: () -> Unit,
    onMessages: () -> Unit,
    onWidgets: () -> Unit,
    onPowerSchedule: () -> Unit,
) {
    // System back is routed to the same onBack as the top-bar icon, so both ways of leaving behave
    // alike while this screen is composed.
    BackHandler(onBack = onBack)
    // Coroutines launched in this scope are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Reads false until the flow's first emission, so the switch can show off for a frame even
    // when the stored value is on.
    val appearanceOn by AppAppearance.switchedOn(sessionStore).collectAsState(initial = false)

    // Scaffold padding comes first so content clears the top bar; the column then scrolls and adds
    // its own 16dp inset.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Controls") },
                navigationIcon = { BackIconButton(onBack) },
                colors = galverexTopBarColors(),
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            ControlRow(
                title = "Instant messages",
                hint = "A full-screen message or a scrolling strip on your displays, for a set time.",
                onClick = onMessages,
            )
            ControlRow(
                title = "Widgets",
                hint = "A logo or a live clock in a corner of your displays, on top of the playlist.",
                onClick = onWidgets,
            )
            ControlRow(
                title = "Power schedule",
                hint = "Switch your displays off outside opening hours.",
                onClick = onPowerSchedule,
            )
            // How much room the app has on this device's storage.
            StorageSpaceCard()
            // Appearance switch, bound to AppAppearance.
            Card(modifier = Modifier.fillMaxWidth()) {
                // The card gets the already-collected value and this screen's scope rather than
                // collecting on its own.
                AppearanceModeCard(store = sessionStore, appearanceOn = appearanceOn, scope = scope)
            }
        }
    }
}

@Composable
private fun ControlRow(title: String, hint: String, onClick: () -> Unit) {
    // The whole card is the click target, so a tap on the hint text also fires onClick.
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives the text the width left after the arrow, so long hints wrap instead
            // of pushing the icon off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.SemiBold)
                Text(hint, style = MaterialTheme.typography.bodySmall)
            }
            // A null description makes the arrow decorative for screen readers, and the
            // auto-mirrored icon flips in right-to-left layouts.
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
        }
    }
}
