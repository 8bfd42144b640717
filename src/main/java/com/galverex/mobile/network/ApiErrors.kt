/*
 * Turns a failure from an API call into one line of text for the user. Network failures get a
 * single retry message. HTTP errors prefer the server's message from the JSON error body and
 * otherwise map known status codes. Anything else falls back to the exception's own message.
 */
package com.galverex.mobile.network

import android.os.NetworkOnMainThreadException
import com.google.gson.Gson
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.HttpException

/** The same text, called on the failure. */
@JvmName("parseApiErrorOf")
fun Throwable.parseApiError(): String = parseApiError(this)

fun parseApiError(throwable: Throwable): String {
    if (throwable is NetworkOnMainThreadException) {
        return "Internal app error: network on main thread"
    }
    // IOException also covers the three named subclasses, so every I/O failure gets the connect
    // message.
    if (throwable is ConnectException ||
        throwable is UnknownHostException ||
        throwable is SocketTimeoutException ||
        throwable is IOException
    ) {
        return "Could not connect. Please try again."
    }
    if (throwable is HttpException) {
        val body = throwable.response()?.errorBody()?.string()
        if (!body.isNullOrBlank()) {
            try {
                val message = Gson().fromJson(body, ApiErrorBody::class.java).message
                // A string message is returned if it is not blank. A list keeps only its string
                // items joined with commas, so ["name required", 3, "bad id"] gives "name
                // required, bad id". Malformed JSON or a blank result falls through to the status
                // code text.
                when (message) {
                    is String -> if (message.isNotBlank()) return message
                    is List<*> -> message.filterIsInstance<String>().joinToString(", ")
                        .takeIf { it.isNotBlank() }?.let { return it }
                }
            } catch (_: Exception) {
            }
        }
        val code = throwable.code()
        return when (code) {
            401 -> "Session expired. Please sign in again."
            403 -> "This account cannot use the mobile app"
            404 -> "TV not found. Activate the display in the console first, then scan its QR code."
            409 -> "This TV is already linked to another mobile account"
            else -> "Request failed ($code)"
        }
    }
    // Failures that are neither network nor HTTP use their own message, or a generic one when it
    // is missing or blank.
    return throwable.message?.takeIf { it.isNotBlank() } ?: "Request failed"
}
