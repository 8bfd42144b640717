/*
 * Names the facade class Java callers use.
 */
@file:JvmName("DisplayClaimApiKt")

package com.galverex.mobile.network

/**
 * Asks ApiClient.service for the implementation on every call.
 */
fun displayClaimApi(): DisplayClaimApi = ApiClient.service(DisplayClaimApi::class.java)
