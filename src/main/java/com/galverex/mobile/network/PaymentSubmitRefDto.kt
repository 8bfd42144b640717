package com.galverex.mobile.network

/** Reports a payment made outside the app (cash, bank transfer); the reference is optional. */
data class PaymentSubmitRefDto(
    val reference: String? = null,
)
