package com.galverex.mobile.ui

import androidx.compose.runtime.MutableIntState
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.DisplayMessageDto
import com.galverex.mobile.network.parseApiError
import kotlinx.coroutines.CoroutineScope

/**
 * Returns the work for the caller to launch. Nothing is sent until the lambda runs.
 */
internal fun stopMessageAction(dto: DisplayMessageDto, toast: (String) -> Unit, reload: MutableIntState): suspend CoroutineScope.() -> Unit =
    {
        runCatching { ApiClient.create().stopMessage(dto.id) }
            .onSuccess {
                toast("Message stopped")
                // The reload counter changes only when the stop succeeds.
                reload.intValue++
            }
            .onFailure { toast(parseApiError(it)) }
    }
