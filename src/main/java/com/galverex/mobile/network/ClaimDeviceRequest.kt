/*
 * Claims a device using only its fingerprint hash as body.
 */
package com.galverex.mobile.network

data class ClaimDeviceRequest(
  val fingerprintHash: String,
)
