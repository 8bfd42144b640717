/*
 * Resets nothing locally: it asks the server to delete one power schedule by its id and reports
 * the outcome through the toast callback.
 */
package com.galverex.mobile.ui

import androidx.compose.runtime.MutableIntState
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.PowerScheduleDto
import com.galverex.mobile.network.parseApiError

internal suspend fun deletePowerSchedule(dto: PowerScheduleDto, toast: (String) -> Unit, reload: MutableIntState) {
    // Any thrown error becomes a toast text via parseApiError; only success increments reload, so
    // readers of that state see a new value.
    runCatching { ApiClient.create().deletePowerSchedule(dto.id) }
        .onSuccess { toast("Schedule deleted: the displays come on within about 30 seconds"); reload.intValue++ }
        .onFailure { toast(parseApiError(it)) }
}
