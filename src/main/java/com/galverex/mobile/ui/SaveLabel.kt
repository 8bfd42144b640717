/*
 * Picks the text for a save button: a progress label while a save runs, plain "Save" when a
 * schedule is passed, otherwise a label built from the display count.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.galverex.mobile.network.PowerScheduleDto

@Composable
private fun RowScope.SaveLabel(
    schedule: PowerScheduleDto?,
    count: Int,
    busy: MutableState<Boolean>,
) = Text(
    when {
        // Busy is checked first, so it wins over the other two cases while a save is in progress.
        busy.value -> "Saving…"
        schedule != null -> "Save"
        else -> "Save for ${plural(count, "display")}"
    },
)
