package com.galverex.mobile.ui

import androidx.compose.runtime.MutableIntState
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.DisplayWidgetDto
import com.galverex.mobile.network.SaveDisplayWidgetRequest
import com.galverex.mobile.network.parseApiError

/** Turn a widget on or off, sending only the active flag. */
internal suspend fun applyWidgetEnabled(
    w: DisplayWidgetDto,
    on: Boolean,
    toast: (String) -> Unit,
    reload: MutableIntState,
) {
    // The request sets only enabled.
    runCatching { ApiClient.create().updateWidget(w.id, SaveDisplayWidgetRequest(enabled = on)) }
        .onSuccess {
            toast(if (on) "Widget switched on" else "Widget switched off")
            // Incremented only on success, so anything keyed on this counter reacts only after the
            // update call returned.
            reload.intValue += 1
        }
        .onFailure { toast(parseApiError(it)) }
}
