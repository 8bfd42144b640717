/*
 * Reply to a device claim: identifier, name, status text and message.
 */
package com.galverex.mobile.network

data class ClaimDeviceResponse(
  val id: String,
  val name: String,
  val status: String,
  val message: String,
)
