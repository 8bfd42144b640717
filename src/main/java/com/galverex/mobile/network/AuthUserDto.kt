/*
 * User data from login; organizationId and mustChangePassword may be null.
 */
package com.galverex.mobile.network

data class AuthUserDto(
  val id: String,
  val email: String,
  val firstName: String,
  val lastName: String,
  val organizationId: String?,
  val mustChangePassword: Boolean? = null,
)
