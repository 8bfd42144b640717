/*
 * Turns API exceptions into messages and fires a shared callback on HTTP 401.
 */
package com.galverex.mobile.network

import retrofit2.HttpException

/**
 * Signale les 401 (session invalide) via onUnauthorized.
 */
object AuthSession {
  /**
   * While null, a 401 only returns the message.
   */
  var onUnauthorized: (() -> Unit)? = null

  fun handleError(e: Exception): String {
    val msg = parseApiError(e)
    if (e is HttpException && e.code() == 401) {
      onUnauthorized?.invoke()
    }
    return msg
  }
}
