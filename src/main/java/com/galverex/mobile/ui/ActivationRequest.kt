/*
 * Sends an activation request for the chosen plan and confirms it with a toast. On success it
 * bumps a reload counter, and any failure is written to the error state as a message. The busy
 * flag is cleared however the call ends.
 */
package com.galverex.mobile.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.galverex.mobile.network.ActivationChoiceDto
import com.galverex.mobile.network.ActivationRequestBody
import com.galverex.mobile.network.ActivationRequestDto
import com.galverex.mobile.network.displayClaimApi
import com.galverex.mobile.network.parseApiError

internal suspend fun requestActivation(deviceId: String, chosen: ActivationChoiceDto, context: Context, reloadState: MutableState<Int>, errorState: MutableState<String?>, busyState: MutableState<Boolean>) {
    try {
        // The single plan is sent without a billing period.
        val requested: ActivationRequestDto = displayClaimApi().requestActivation(deviceId, ActivationRequestBody(chosen.plan, if (chosen.plan == "single") null else chosen.period)).data
        Toast.makeText(context, "Requested: ${requested.label}. GalveRex will contact you for the payment.", Toast.LENGTH_LONG).show()
        // Incrementing rather than setting a fixed value changes the state on every success, so
        // repeated requests are each seen as a new value.
        reloadState.value = reloadState.value + 1
    } catch (exception: Exception) {
        errorState.value = parseApiError(exception)
    } finally {
        busyState.value = false
    }
}
