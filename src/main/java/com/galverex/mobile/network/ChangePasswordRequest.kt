/*
 * Body holding the current and replacement password for a change.
 */
package com.galverex.mobile.network

data class ChangePasswordRequest(
  val currentPassword: String,
  val newPassword: String,
)
