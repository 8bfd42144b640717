/*
 * Login reply mapped by Gson; user and refreshToken are nullable, accessToken is not.
 */
package com.galverex.mobile.network

import com.google.gson.annotations.SerializedName

data class AuthLoginResponse(
  val user: AuthUserDto?,
  @SerializedName("accessToken") val accessToken: String,
  @SerializedName("refreshToken") val refreshToken: String? = null,
)
