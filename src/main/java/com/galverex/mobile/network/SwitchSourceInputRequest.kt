/*
 * Carries the single inputId that names the source input to select.
 */
package com.galverex.mobile.network

data class SwitchSourceInputRequest(
    val inputId: String
)
