/*
 * Asks the server to reset one power schedule, by its id, and reports the outcome through the
 * toast callback.
 */
package com.galverex.mobile.ui

import androidx.compose.runtime.MutableIntState
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.PowerScheduleDto
import com.galverex.mobile.network.parseApiError

internal suspend fun resetPowerSchedule(dto: PowerScheduleDto, toast: (String) -> Unit, reload: MutableIntState) {
    // A thrown error is turned into toast text by parseApiError; only success increments reload,
    // giving anything reading it a changed value.
    runCatching { ApiClient.create().resetPowerSchedule(dto.id) }
        .onSuccess { toast("Reset to Full ON: the displays come on within about 30 seconds"); reload.intValue++ }
        .onFailure { toast(parseApiError(it)) }
}
