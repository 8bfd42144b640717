package com.galverex.mobile.ui

import androidx.compose.runtime.MutableState

/** "Forgot password?" — posts the entered login/email to the API, which emails a
 *  temporary password to that address. Shows a generic confirmation. */
private suspend fun submitForgotPassword(
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    message: MutableState<String?>,
    login: MutableState<String>,
) {
    // Earlier error and message are cleared first, so stale text never shows beside this result.
    busy.value = true; error.value = null; message.value = null
    try {
        val api = com.galverex.mobile.network.ApiClient.create()
        val res = api.forgotPasswordByEmail(com.galverex.mobile.network.ForgotPasswordRequest(login.value.trim()))
        message.value = res.data?.get("message")
            ?: "If this account exists, a temporary password has been sent to its registered email address."
    } catch (e: Exception) {
        // Any failure becomes error text; finally still resets busy.
        error.value = com.galverex.mobile.network.parseApiError(e)
    } finally { busy.value = false }
}
