/*
 * Declares the client's HTTP endpoints as a Retrofit service, where each suspend method maps to
 * one request whose path is resolved against the base URL the Retrofit instance was built with.
 * Every method except the avatar download returns its decoded body inside ApiEnvelope, so callers
 * unwrap the envelope to reach the payload. The avatar download instead hands back the raw HTTP
 * response. Routes group by prefix: auth for sign-in and tokens, mobile/tvs/{deviceId} for
 * per-display playlists, schedules and controls, and mobile/playlists, groups, schedules, widgets
 * and storage for account-wide resources. The interface holds no state of its own.
 */
package com.galverex.mobile.network

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * Retrofit builds the implementation at runtime from these annotations, and the methods must be
 * called from a coroutine. For each method whose return type is a decoded value rather than
 * Response, a non-2xx status is thrown as an HttpException instead of being returned, so callers
 * need to catch it.
 */
interface GalveRexApi {
    @GET("health")
    suspend fun health(): ApiEnvelope<HealthResponse>

    @POST("auth/login")
    suspend fun login(@Body body: LoginRequest): ApiEnvelope<AuthLoginResponse>

    @POST("auth/refresh")
    suspend fun refresh(@Body body: RefreshTokenRequest): ApiEnvelope<TokenRefreshResponse>

    @PUT("mobile/password")
    suspend fun changePassword(@Body body: ChangePasswordRequest): ApiEnvelope<Map<String, String>>

    @GET("mobile/profile")
    suspend fun mobileProfile(): ApiEnvelope<MobileProfileDto>

    @GET("mobile/profile/avatar")
    @Streaming
    suspend fun downloadProfileAvatar(): Response<ResponseBody>

    @GET("mobile/subscription")
    suspend fun mobileSubscription(): ApiEnvelope<MobileSubscriptionOverviewDto>

    @GET("mobile/organization")
    suspend fun organization(): ApiEnvelope<OrganizationOverviewDto>

    @POST("auth/forgot-password")
    suspend fun forgotPasswordByEmail(@Body body: ForgotPasswordRequest): ApiEnvelope<Map<String, String>>

    /**
     * This method sends the same ChangePasswordRequest type as changePassword, but as a POST to
     * auth/change-password instead of a PUT to mobile/password.
     */
    @POST("auth/change-password")
    suspend fun setPasswordAfterReset(@Body body: ChangePasswordRequest): ApiEnvelope<Map<String, String>>

    @GET("mobile/devices")
    suspend fun devices(): ApiEnvelope<List<DeviceDto>>

    /**
     * The single MultipartBody.Part carries its own form-field name and filename in its headers,
     * so whoever builds the part chooses them. Upload and download share the path
     * mobile/profile/avatar and differ only in POST versus GET.
     */
    @Multipart
    @POST("mobile/profile/avatar")
    suspend fun uploadProfileAvatar(@Part file: MultipartBody.Part): ApiEnvelope<Map<String, Any?>>

    @GET("mobile/messages")
    suspend fun listMessages(): ApiEnvelope<DisplayMessageListDto>

    @POST("mobile/messages")
    suspend fun sendMessage(@Body body: SendDisplayMessageRequest): ApiEnvelope<DisplayMessageDto>

    @POST("mobile/messages/{id}/stop")
    suspend fun stopMessage(@Path("id") id: String): ApiEnvelope<DisplayMessageDto>

    @GET("mobile/groups")
    suspend fun listGroups(): ApiEnvelope<List<DeviceGroupSummaryDto>>

    @POST("mobile/groups")
    suspend fun createGroup(@Body body: CreateGroupRequest): ApiEnvelope<DeviceGroupSummaryDto>

    @GET("mobile/groups/{groupId}")
    suspend fun getGroup(@Path("groupId") groupId: String): ApiEnvelope<DeviceGroupDetailDto>

    /**
     * The update sends an UpdateGroupRequest and returns the full DeviceGroupDetailDto, the same
     * type getGroup returns, while createGroup returns only the summary.
     */
    @PUT("mobile/groups/{groupId}")
    suspend fun updateGroup(
        @Path("groupId") groupId: String,
        @Body body: UpdateGroupRequest
    ): ApiEnvelope<DeviceGroupDetailDto>

    @DELETE("mobile/groups/{groupId}")
    suspend fun deleteGroup(@Path("groupId") groupId: String): ApiEnvelope<Map<String, String>>

    @GET("mobile/groups/{groupId}/playlists")
    suspend fun listGroupPlaylists(@Path("groupId") groupId: String): ApiEnvelope<List<GroupPlaylistOptionDto>>

    @POST("mobile/groups/{groupId}/send")
    suspend fun sendGroupPlaylist(
        @Path("groupId") groupId: String,
        @Body body: SendGroupPlaylistRequest
    ): ApiEnvelope<SendGroupPlaylistResponse>

    /**
     * The display is addressed under mobile/tvs/{deviceId}, yet the result is a DeviceDto, the
     * element type of the devices() list served from mobile/devices.
     */
    @PUT("mobile/tvs/{deviceId}")
    suspend fun updateDevice(
        @Path("deviceId") deviceId: String,
        @Body body: UpdateDeviceRequest
    ): ApiEnvelope<DeviceDto>

    @POST("mobile/devices/claim")
    suspend fun claimDevice(@Body body: ClaimDeviceRequest): ApiEnvelope<ClaimDeviceResponse>

    /**
     * Every method from here through deletePlaylist nests the playlist under
     * mobile/tvs/{deviceId}, so each call needs the device id and acts on one display. The shared
     * playlists further down reuse the same request and DTO types without the device segment.
     */
    @GET("mobile/tvs/{deviceId}/playlists")
    suspend fun listPlaylists(@Path("deviceId") deviceId: String): ApiEnvelope<List<PlaylistSummaryDto>>

    @GET("mobile/tvs/{deviceId}/playlists/{playlistId}")
    suspend fun getPlaylist(
        @Path("deviceId") deviceId: String,
        @Path("playlistId") playlistId: String
    ): ApiEnvelope<PlaylistDetailDto>

    @POST("mobile/tvs/{deviceId}/playlists")
    suspend fun createPlaylist(
        @Path("deviceId") deviceId: String,
        @Body body: CreatePlaylistRequest
    ): ApiEnvelope<PlaylistSummaryDto>

    @PUT("mobile/tvs/{deviceId}/playlists/{playlistId}")
    suspend fun renamePlaylist(
        @Path("deviceId") deviceId: String,
        @Path("playlistId") playlistId: String,
        @Body body: RenamePlaylistRequest
    ): ApiEnvelope<PlaylistSummaryDto>

    /**
     * Creation, renaming and item edits all return PlaylistSummaryDto; only getPlaylist returns
     * the detail form, so a full view after an edit takes a separate fetch.
     */
    @PUT("mobile/tvs/{deviceId}/playlists/{playlistId}/items")
    suspend fun setPlaylistItems(
        @Path("deviceId") deviceId: String,
        @Path("playlistId") playlistId: String,
        @Body body: SetPlaylistItemsRequest
    ): ApiEnvelope<PlaylistSummaryDto>

    @PUT("mobile/tvs/{deviceId}/playlists/{playlistId}/transition")
    suspend fun setPlaylistTransition(
        @Path("deviceId") deviceId: String,
        @Path("playlistId") playlistId: String,
        @Body body: UpdatePlaylistTransitionRequest
    ): ApiEnvelope<Map<String, Any?>>

    @Multipart
    @POST("mobile/tvs/{deviceId}/playlists/{playlistId}/media/upload")
    suspend fun uploadPlaylistMedia(
        @Path("deviceId") deviceId: String,
        @Path("playlistId") playlistId: String,
        @Part file: MultipartBody.Part,
        @Part("name") name: RequestBody,
        @Part("type") type: RequestBody,
        @Part("addSource") addSource: RequestBody? = null,
        @Part("folderLabel") folderLabel: RequestBody? = null,
        @Part("uploadId") uploadId: RequestBody? = null
    ): ApiEnvelope<MediaDto>

    @DELETE("mobile/tvs/{deviceId}/playlists/{playlistId}/media/{mediaId}")
    suspend fun deletePlaylistMedia(
        @Path("deviceId") deviceId: String,
        @Path("playlistId") playlistId: String,
        @Path("mediaId") mediaId: String
    ): ApiEnvelope<Map<String, String>>

    /**
     * The response type is SendPlaylistResponse, which is distinct from the
     * SendGroupPlaylistResponse returned by the group send route.
     */
    @POST("mobile/tvs/{deviceId}/playlists/{playlistId}/send")
    suspend fun sendPlaylist(
        @Path("deviceId") deviceId: String,
        @Path("playlistId") playlistId: String,
        @Body body: SendPlaylistRequest
    ): ApiEnvelope<SendPlaylistResponse>

    @DELETE("mobile/tvs/{deviceId}/playlists/{playlistId}")
    suspend fun deletePlaylist(
        @Path("deviceId") deviceId: String,
        @Path("playlistId") playlistId: String
    ): ApiEnvelope<Map<String, String>>

    /**
     * Shared playlists live under mobile/playlists with no device segment. This family has no
     * send, transition or single-media delete route, so those actions exist only in the
     * per-display form.
     */
    @GET("mobile/playlists")
    suspend fun listSharedPlaylists(): ApiEnvelope<List<PlaylistSummaryDto>>

    @GET("mobile/playlists/{playlistId}")
    suspend fun getSharedPlaylist(@Path("playlistId") playlistId: String): ApiEnvelope<PlaylistDetailDto>

    @POST("mobile/playlists")
    suspend fun createSharedPlaylist(@Body body: CreatePlaylistRequest): ApiEnvelope<PlaylistSummaryDto>

    @PUT("mobile/playlists/{playlistId}")
    suspend fun renameSharedPlaylist(
        @Path("playlistId") playlistId: String,
        @Body body: RenamePlaylistRequest
    ): ApiEnvelope<PlaylistSummaryDto>

    @DELETE("mobile/playlists/{playlistId}")
    suspend fun deleteSharedPlaylist(@Path("playlistId") playlistId: String): ApiEnvelope<Map<String, String>>

    @PUT("mobile/playlists/{playlistId}/items")
    suspend fun setSharedPlaylistItems(
        @Path("playlistId") playlistId: String,
        @Body body: SetPlaylistItemsRequest
    ): ApiEnvelope<PlaylistSummaryDto>

    /**
     * This follows the same part names and null-omission rule as uploadPlaylistMedia, minus the
     * deviceId path segment.
     */
    @Multipart
    @POST("mobile/playlists/{playlistId}/media/upload")
    suspend fun uploadSharedPlaylistMedia(
        @Path("playlistId") playlistId: String,
        @Part file: MultipartBody.Part,
        @Part("name") name: RequestBody,
        @Part("type") type: RequestBody,
        @Part("addSource") addSource: RequestBody? = null,
        @Part("folderLabel") folderLabel: RequestBody? = null,
        @Part("uploadId") uploadId: RequestBody? = null
    ): ApiEnvelope<MediaDto>

    @GET("mobile/schedules")
    suspend fun listSpecialSchedules(): ApiEnvelope<List<SpecialScheduleDto>>

    @POST("mobile/schedules")
    suspend fun createSpecialSchedule(@Body body: CreateSpecialScheduleRequest): ApiEnvelope<SpecialScheduleDto>

    /**
     * The update reuses CreateSpecialScheduleRequest, so creating and editing send the same body
     * shape. They differ only in a POST to the collection versus a PUT to
     * mobile/schedules/{scheduleId}.
     */
    @PUT("mobile/schedules/{scheduleId}")
    suspend fun updateSpecialSchedule(
        @Path("scheduleId") scheduleId: String,
        @Body body: CreateSpecialScheduleRequest
    ): ApiEnvelope<SpecialScheduleDto>

    @DELETE("mobile/schedules/{scheduleId}")
    suspend fun deleteSpecialSchedule(@Path("scheduleId") scheduleId: String): ApiEnvelope<Map<String, String>>

    @GET("mobile/power-schedules")
    suspend fun listPowerSchedules(): ApiEnvelope<PowerScheduleListDto>

    @POST("mobile/power-schedules")
    suspend fun createPowerSchedule(@Body body: SavePowerScheduleRequest): ApiEnvelope<PowerScheduleDto>

    /**
     * Power schedules follow the same pattern: create and update both send
     * SavePowerScheduleRequest and return PowerScheduleDto.
     */
    @PUT("mobile/power-schedules/{id}")
    suspend fun updatePowerSchedule(
        @Path("id") id: String,
        @Body body: SavePowerScheduleRequest
    ): ApiEnvelope<PowerScheduleDto>

    @DELETE("mobile/power-schedules/{id}")
    suspend fun deletePowerSchedule(@Path("id") id: String): ApiEnvelope<Map<String, Any?>>

    /**
     * Reset is a POST on the schedule's own path and returns the resulting PowerScheduleDto;
     * removing the schedule is deletePowerSchedule's job.
     */
    @POST("mobile/power-schedules/{id}/reset")
    suspend fun resetPowerSchedule(@Path("id") id: String): ApiEnvelope<PowerScheduleDto>

    @GET("mobile/tvs/{deviceId}/source-schedule")
    suspend fun getSourceSchedule(@Path("deviceId") deviceId: String): ApiEnvelope<SourceScheduleViewDto>

    @PUT("mobile/tvs/{deviceId}/source-schedule")
    suspend fun saveSourceSchedule(
        @Path("deviceId") deviceId: String,
        @Body body: SaveSourceScheduleRequest
    ): ApiEnvelope<SourceScheduleViewDto>

    /**
     * The reset is sent as a DELETE yet still returns a SourceScheduleViewDto, as all four
     * source-schedule methods do, so the caller receives the view left after the reset.
     */
    @DELETE("mobile/tvs/{deviceId}/source-schedule")
    suspend fun resetSourceSchedule(@Path("deviceId") deviceId: String): ApiEnvelope<SourceScheduleViewDto>

    /**
     * Renaming an input sits under the source-schedule path and returns the whole view, so a
     * screen can be redrawn straight from the response.
     */
    @PUT("mobile/tvs/{deviceId}/source-schedule/input-name")
    suspend fun renameSourceInput(
        @Path("deviceId") deviceId: String,
        @Body body: RenameSourceInputRequest
    ): ApiEnvelope<SourceScheduleViewDto>

    @GET("mobile/notifications")
    suspend fun listNotifications(): ApiEnvelope<NotificationListDto>

    @PUT("mobile/notifications/{id}/read")
    suspend fun markNotificationRead(@Path("id") id: String): ApiEnvelope<Map<String, String>>

    @GET("mobile/widgets")
    suspend fun listWidgets(): ApiEnvelope<DisplayWidgetListDto>

    @POST("mobile/widgets")
    suspend fun createWidget(@Body body: SaveDisplayWidgetRequest): ApiEnvelope<DisplayWidgetDto>

    /**
     * Widget images are uploaded separately from widgets and return a WidgetImageUploadDto. Widget
     * create and update both send SaveDisplayWidgetRequest.
     */
    @Multipart
    @POST("mobile/widgets/images")
    suspend fun uploadWidgetImage(@Part file: MultipartBody.Part): ApiEnvelope<WidgetImageUploadDto>

    @PUT("mobile/widgets/{id}")
    suspend fun updateWidget(
        @Path("id") id: String,
        @Body body: SaveDisplayWidgetRequest
    ): ApiEnvelope<DisplayWidgetDto>

    @DELETE("mobile/widgets/{id}")
    suspend fun deleteWidget(@Path("id") id: String): ApiEnvelope<Map<String, Any?>>

    @GET("mobile/media/offline")
    suspend fun offlineMedia(): ApiEnvelope<OfflineMediaDto>

    @GET("mobile/tvs/{deviceId}/screen")
    suspend fun displayScreen(@Path("deviceId") deviceId: String): ApiEnvelope<DisplayScreenDto>

    /**
     * The result is an untyped map, the same shape as the power-on and power-off results.
     */
    @POST("mobile/tvs/{deviceId}/source-input")
    suspend fun switchSourceInput(
        @Path("deviceId") deviceId: String,
        @Body body: SwitchSourceInputRequest
    ): ApiEnvelope<Map<String, Any?>>

    /**
     * With the default null, Retrofit drops the query parameter and requests just
     * mobile/tvs/{deviceId}/status. Passing "abc" appends ?playlistId=abc.
     */
    @GET("mobile/tvs/{deviceId}/status")
    suspend fun tvStatus(
        @Path("deviceId") deviceId: String,
        @Query("playlistId") playlistId: String? = null
    ): ApiEnvelope<TvStatusDto>

    @POST("mobile/tvs/{deviceId}/power-on")
    suspend fun powerOnDevice(@Path("deviceId") deviceId: String): ApiEnvelope<Map<String, Any?>>

    @POST("mobile/tvs/{deviceId}/power-off")
    suspend fun powerOffDevice(@Path("deviceId") deviceId: String): ApiEnvelope<Map<String, Any?>>

    @GET("mobile/storage")
    suspend fun storage(): ApiEnvelope<StorageInfoDto>

    @POST("mobile/storage/upload-intents")
    suspend fun createUploadIntent(@Body body: UploadIntentRequest): ApiEnvelope<UploadIntentDto>

    /**
     * A storage request gets cancel and payment sub-routes keyed by its id, and each returns the
     * updated StorageRequestDto.
     */
    @POST("mobile/storage/requests")
    suspend fun createStorageRequest(@Body body: CreateStorageRequestBody): ApiEnvelope<StorageRequestDto>

    @POST("mobile/storage/requests/{id}/cancel")
    suspend fun cancelStorageRequest(@Path("id") id: String): ApiEnvelope<StorageRequestDto>

    /** Reports a cash or bank payment of a storage request; GalveRex confirms it later. */
    @POST("mobile/storage/requests/{id}/payment")
    suspend fun submitStoragePayment(
        @Path("id") id: String,
        @Body body: PaymentSubmitRefDto
    ): ApiEnvelope<StorageRequestDto>
}
