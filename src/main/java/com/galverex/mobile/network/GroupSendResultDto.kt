package com.galverex.mobile.network

/** Résultat d'un group-send sur un écran du groupe. */
data class GroupSendResultDto(
    val deviceId: String,
    val deviceName: String,
    val success: Boolean,
    val message: String?,
)
