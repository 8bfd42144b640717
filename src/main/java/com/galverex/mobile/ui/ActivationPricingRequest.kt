package com.galverex.mobile.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.galverex.mobile.network.ActivationChoiceDto
import com.galverex.mobile.network.WebsiteLinkRequest
import com.galverex.mobile.network.parseApiError

internal suspend fun requestPricing(context: Context, deviceId: String, chosen: ActivationChoiceDto, errorState: MutableState<String?>, busyState: MutableState<Boolean>) {
    try {
        // Only the open call is guarded here. The outer finally clears the busy flag whether the
        // open succeeds, the fallback succeeds, or both fail.
        try {
            // The single plan is sent without a billing period.
            WebsitePricing.open(context, WebsiteLinkRequest(deviceId, chosen.plan, if (chosen.plan == "single") null else chosen.period))
        } catch (exception: Exception) {
            // Fall back to the plain pay-online link; report the original error only if that fails too.
            runCatching { WebsitePricing.launch(context, chosen.payOnlineUrl) }.onFailure { errorState.value = parseApiError(exception) }
        }
    } finally {
        // Runs on every path, including errors the catch does not handle.
        busyState.value = false
    }
}
