/*
 * Switches a power schedule on or off through the API, then tells the user the outcome through
 * toast.
 */
package com.galverex.mobile.ui

import androidx.compose.runtime.MutableIntState
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.PowerScheduleDto
import com.galverex.mobile.network.SavePowerScheduleRequest
import com.galverex.mobile.network.parseApiError

internal suspend fun switchSchedule(
    dto: PowerScheduleDto,
    on: Boolean,
    toast: (String) -> Unit,
    reload: MutableIntState,
) {
    // runCatching turns an exception from the request into a failure result, so it reaches the
    // user as a toast.
    runCatching { ApiClient.create().updatePowerSchedule(dto.id, SavePowerScheduleRequest(enabled = on)) }
        .onSuccess {
            toast(if (on) "Schedule switched on" else "Schedule switched off: the displays stay on")
            // Raising the counter, for example from 3 to 4, changes the state so that code reading
            // it can reload.
            reload.intValue += 1
        }
        .onFailure { toast(it.parseApiError()) }
}
