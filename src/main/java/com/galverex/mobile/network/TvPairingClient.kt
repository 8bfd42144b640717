package com.galverex.mobile.network

import com.google.gson.Gson

/** Claims the display whose pairing QR code ([QrPairPayload]) was scanned. */
object TvPairingClient {
    suspend fun claimDeviceFromQr(api: GalveRexApi, rawQr: String): ClaimDeviceResponse {
        val qr = Gson().fromJson(rawQr, QrPairPayload::class.java)
        return api.claimDevice(ClaimDeviceRequest(qr.fingerprintHash)).data
    }
}
