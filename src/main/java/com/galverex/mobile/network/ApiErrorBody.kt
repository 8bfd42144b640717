/*
 * The error body shape, where message may be a string or a list.
 */
package com.galverex.mobile.network

internal data class ApiErrorBody(
    val message: Any?,
)
