/*
 * Retrofit interface for the mobile display endpoints, each a suspend function returning its
 * payload inside ApiEnvelope. It covers scanning and adding a display, getting a website sign-in
 * link, and reading, requesting and cancelling activation for a device.
 */
package com.galverex.mobile.network

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Relative paths resolve against the base URL of the Retrofit instance that builds this interface.
 */
interface DisplayClaimApi {
    /**
     * The converter serializes the body.
     */
    @POST("mobile/displays/scan")
    suspend fun scan(@Body body: ScanDisplayRequest): ApiEnvelope<ScannedDisplayDto>

    @POST("mobile/displays/add")
    suspend fun add(@Body body: AddDisplayRequest): ApiEnvelope<AddedDisplayDto>

    /**
     * Returns a WebsiteLinkDto.
     */
    @POST("mobile/website/sign-in-link")
    suspend fun websiteLink(@Body body: WebsiteLinkRequest): ApiEnvelope<WebsiteLinkDto>

    // Reads the activation state and choices for this device.
    @GET("mobile/displays/{id}/activation")
    suspend fun activation(@Path("id") deviceId: String): ApiEnvelope<DisplayActivationDto>

    // Sends an activation request for this device.
    @POST("mobile/displays/{id}/activation/request")
    suspend fun requestActivation(
        @Path("id") deviceId: String,
        @Body body: ActivationRequestBody,
    ): ApiEnvelope<ActivationRequestDto>

    // Cancel a pending activation request.
    @POST("mobile/displays/{id}/activation/request/cancel")
    suspend fun cancelRequest(@Path("id") deviceId: String): ApiEnvelope<Map<String, Any>>
}
