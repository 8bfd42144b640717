/*
 * Draws one filter chip for each activation period in a flow row. Tapping a chip writes its period
 * into the shared state. A chip shows as selected when its period equals the chosen entry's
 * period.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.galverex.mobile.network.ActivationChoiceDto

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.ActivationPeriodChips(
    periods: List<ActivationChoiceDto>,
    chosen: ActivationChoiceDto?,
    periodState: MutableState<String?>,
) {
    periods.forEach { dto ->
        val selected = chosen?.period == dto.period
        // Keyed on the state and the entry, so each chip keeps the same click lambda across
        // recompositions.
        val onClick = remember(periodState, dto) { { periodState.value = dto.period } }
        FilterChip(selected = selected, onClick = onClick, label = { Text(dto.label) })
    }
}
