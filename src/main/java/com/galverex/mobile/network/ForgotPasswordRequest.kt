/*
 * Pairs a login with an app name that defaults to "customer".
 */
package com.galverex.mobile.network

data class ForgotPasswordRequest(val login: String, val app: String = "customer")
