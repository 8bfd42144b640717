package com.galverex.mobile.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galverex.mobile.network.DeviceDto

/**
 * Filtres directs de la liste d'appareils ; chaque entrée décide si un appareil lui correspond.
 */
enum class DeviceFilter(val label: String) {
    ALL("Tous"), UNIFI("UniFi"), STARRED("Favoris"), ISOLATED("Isolés"), AUTH("Authentifiés");

    // Texte affiché quand aucun appareil ne correspond au filtre.
    val emptyText: String get() = "Aucun appareil : $label"

    fun matches(d: DeviceDto): Boolean = when (this) {
        ALL -> true
        STARRED -> false
        // DeviceDto has no UniFi MAC and no IP-device credentials, so these never match.
        UNIFI, ISOLATED, AUTH -> false
    }
}

/**
 * Barre de filtres : une puce par filtre, chacune avec son compteur calculé sur `devices`.
 * Défilement horizontal si l'écran est étroit.
 */
@Composable
fun DeviceFilterBar(
    devices: List<DeviceDto>,
    selected: DeviceFilter,
    onSelect: (DeviceFilter) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(start = 12.dp, top = 8.dp, end = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        for (filter in DeviceFilter.entries) {
            FilterChip(
                selected = filter == selected,
                onClick = { onSelect(filter) },
                label = { Text("${filter.label} (${devices.count { filter.matches(it) }})") },
            )
        }
    }
}
