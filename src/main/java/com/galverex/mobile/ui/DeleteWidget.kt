/*
 * Deletes one widget by id through a new API client and shows a toast with either a success
 * message or the parsed error.
 */
package com.galverex.mobile.ui

import androidx.compose.runtime.MutableIntState
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.DisplayWidgetDto
import com.galverex.mobile.network.parseApiError

suspend fun deleteWidget(
    dto: DisplayWidgetDto,
    toast: (String) -> Unit,
    reload: MutableIntState // counter bumped to make the widget list reload
) {
    runCatching {
        ApiClient.create().deleteWidget(dto.id)
    }.onSuccess {
        toast("Widget deleted")

        // Runs only when the delete call returns without throwing, so a failed delete leaves the
        // counter unchanged.
        reload.intValue++
    }.onFailure {
        toast(parseApiError(it))
    }
}
