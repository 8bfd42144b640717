/*
 * Holds pairing fields for Gson to serialize; version, kind and port have defaults.
 */
package com.galverex.mobile.network

import com.google.gson.annotations.SerializedName

data class QrPairPayload(
    val v: Int = 1,
    val kind: String = "galverex_pair",
    val ip: String,
    val port: Int = 9796,
    val pin: String,
    val name: String,
    @SerializedName("fingerprintHash") val fingerprintHash: String,
)
