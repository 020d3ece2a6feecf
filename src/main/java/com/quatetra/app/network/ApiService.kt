/*
 * Declares the app's HTTP API as a Retrofit interface: each suspend function is one request, with
 * its path resolved against the base URL of the Retrofit instance that creates it. Request objects
 * go out as the request body, and responses are parsed into the named types. Functions that return
 * a plain type throw when the status is not 2xx. Functions that return Response<T> hand back the
 * status and body without throwing. Retrofit leaves out any @Query or @Part argument passed as
 * null, so optional parameters simply disappear from the request.
 */
package com.quatetra.app.network

import com.quatetra.app.push.FcmDeviceRequest
import com.quatetra.app.push.NotificationIdRequest
import com.quatetra.app.push.NotificationListResponse
import com.quatetra.app.screens.AndroidUpgradeOptionsResponse
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Url

interface ApiService {
    @POST("api/auth/login.php")
    suspend fun login(@Body request: LoginRequest): LoginResponse

    @POST("api/auth/google-login.php")
    suspend fun googleLogin(@Body request: GoogleLoginRequest): LoginResponse

    @POST("api/auth/microsoft-login.php")
    suspend fun microsoftLogin(@Body request: MicrosoftLoginRequest): LoginResponse

    @POST("api/auth/register.php")
    suspend fun register(@Body request: RegisterRequest): RegisterResponse

    @POST("api/auth/verify-email.php")
    suspend fun verifyEmail(@Body request: VerifyEmailRequest): LoginResponse

    @GET("api/me/index.php")
    suspend fun getProfile(): ProfileResponse

    /**
     * getPlan and getPermissions parse into ProfileResponse, the same type getProfile uses, so a
     * change to that model affects all three calls.
     */
    @GET("api/me/plan.php")
    suspend fun getPlan(): ProfileResponse

    @GET("api/me/permissions.php")
    suspend fun getPermissions(): ProfileResponse

    /**
     * The name part is always sent. remove_profile_image and the image part are only sent when
     * non-null. The image part has no name in its annotation, so the MultipartBody.Part passed in
     * must carry its own form-data name and filename.
     */
    @Multipart
    @POST("api/me/update.php")
    suspend fun updateProfile(
        @Part("name") name: RequestBody,
        @Part("remove_profile_image") removeProfileImage: RequestBody? = null,
        @Part profileImage: MultipartBody.Part? = null
    ): ProfileUpdateResponse

    @GET("api/me/choirs.php")
    suspend fun getMyChoirs(): ChoirResponse

    /**
     * Reading and setting the active choir use the same path: GET reads it, and POST sends an
     * ActiveChoirRequest to change it.
     */
    @GET("api/me/active-choir.php")
    suspend fun getActiveChoir(): ChoirResponse

    @POST("api/me/active-choir.php")
    suspend fun setActiveChoir(@Body request: ActiveChoirRequest): ChoirResponse

    @GET("api/choirs/repertoire.php")
    suspend fun getChoirRepertoire(@Query("choir_id") choirId: Int): ChoirRepertoireResponse

    @GET("api/choirs/scores.php")
    suspend fun getChoirScores(@Query("choir_id") choirId: Int): RepertorioResponse

    /**
     * This calls the same endpoint as getChoirScores but wraps the result in Response, so callers
     * can branch on the HTTP status instead of catching an exception.
     */
    @GET("api/choirs/scores.php")
    suspend fun getChoirScoresResponse(@Query("choir_id") choirId: Int): Response<RepertorioResponse>

    @GET("api/scores/index.php")
    suspend fun getRepertorio(@Query("choir_id") choirId: Int): RepertorioResponse

    /**
     * This is the Response-wrapped form of getRepertorio on the same endpoint, so a non-2xx status
     * comes back as a value and is not thrown.
     */
    @GET("api/scores/index.php")
    suspend fun getRepertorioResponse(@Query("choir_id") choirId: Int): Response<RepertorioResponse>

    @GET("api/scores/view.php")
    suspend fun getScore(@Query("id") scoreId: Int): RepertorioDetailResponse

    /**
     * choir_id is left off the query when null, so getScoreResponse(5) requests view.php?id=5 and
     * getScoreResponse(5, 3) requests view.php?id=5&choir_id=3.
     */
    @GET("api/scores/view.php")
    suspend fun getScoreResponse(
        @Query("id") scoreId: Int,
        @Query("choir_id") choirId: Int? = null
    ): Response<RepertorioDetailResponse>

    @GET("api/biblioteca/index.php")
    suspend fun getLibraryWorkspace(): LibraryWorkspaceResponse

    /**
     * Retrofit URL-encodes the search text, so spaces and accents in q are safe to pass as typed.
     */
    @GET("api/biblioteca/share-users.php")
    suspend fun libraryShareSearchUsers(
        @Query("q") query: String
    ): LibraryShareUsersResponse

    @POST("api/biblioteca/assignment-toggle.php")
    suspend fun libraryAssignmentToggle(
        @Body request: LibraryAssignmentToggleRequest
    ): LibraryAssignmentToggleResponse

    @POST("api/biblioteca/share.php")
    suspend fun libraryShareItem(
        @Body request: LibraryShareRequest
    ): LibraryShareResponse

    @GET("api/repertorios/index.php")
    suspend fun getRepertoireWorkspace(
        @Query("choir_id") choirId: Int
    ): RepertoireWorkspaceResponse

    @POST("api/repertorios/favorite.php")
    suspend fun toggleRepertoireFavorite(
        @Body request: RepertoireFavoriteRequest
    ): RepertoireFavoriteResponse

    @GET("api/agenda/events.php")
    suspend fun getEventos(@Query("choir_id") choirId: Int): EventResponse

    @POST("api/agenda/event-update.php")
    suspend fun updateEvento(@Body request: EventUpdateRequest): ApiMessageResponse

    @POST("api/agenda/event-create.php")
    suspend fun createEvento(@Body request: EventCreateRequest): ApiMessageResponse

    @POST("api/agenda/event-delete.php")
    suspend fun deleteEvento(@Body request: EventDeleteRequest): ApiMessageResponse

    @GET("api/agenda/attendance.php")
    suspend fun getAsistencia(
        @Query("event_id") eventId: Int
    ): AttendanceResponse

    /**
     * This uses the same path as getAsistencia, but POST records attendance and returns a mutation
     * result instead of the sheet.
     */
    @POST("api/agenda/attendance.php")
    suspend fun registrarAsistencia(
        @Body request: AttendanceRequest
    ): AttendanceMutationResponse

    @GET("api/attendance/current-event.php")
    suspend fun getCurrentAttendanceEvent(
        @Query("choir_id") choirId: Int
    ): AttendanceCurrentEventResponse

    @GET("api/attendance/event-sheet.php")
    suspend fun getAttendanceSheet(
        @Query("event_id") eventId: Int
    ): AttendanceEventSheetResponse

    @GET("api/attendance/qr-generate.php")
    suspend fun getAttendanceQr(
        @Query("event_id") eventId: Int
    ): AttendanceQrGenerateResponse

    @POST("api/attendance/qr-scan.php")
    suspend fun scanAttendanceQr(
        @Body body: FormBody
    ): ApiMessageResponse

    /**
     * Saving and reading preferences share one path and differ only by method; both parse into
     * UserPreferencesResponse.
     */
    @POST("api/user/preferences.php")
    suspend fun saveUserPreferences(
        @Body request: UserPreferencesUpdateRequest
    ): UserPreferencesResponse

    @GET("api/user/preferences.php")
    suspend fun getUserPreferences(): UserPreferencesResponse

    @GET("api/notifications/unread-count.php")
    suspend fun getNotificationUnreadCount(): UnreadCountResponse

    @POST("api/notifications/pin.php")
    suspend fun pinNotification(
        @Body request: NotificationPinRequest
    ): NotificationPinResponse

    @GET("api/team/index.php")
    suspend fun getTeamContext(): TeamResponse

    @POST("api/team/invite.php")
    suspend fun inviteTeamMember(
        @Body request: TeamInviteRequest
    ): TeamInviteResponse

    @POST("api/team/remove.php")
    suspend fun removeTeamMember(
        @Body request: TeamRemoveMemberRequest
    ): TeamRemoveMemberResponse

    /** GET de los coros del usuario en un endpoint dado. */
    @GET
    suspend fun getMyChoirsAt(@Url endpoint: String): ChoirResponse

    /** Salir de un coro (membresía). */
    @POST("api/choirs/leave.php")
    suspend fun leaveChoir(@Body request: ChoirLeaveRequest): ApiMessageResponse

    @POST("api/choirs/create.php")
    suspend fun createChoir(@Body request: CreateChoirRequest): ApiMessageResponse

    /**
     * Only choir_id is required. The name, removal flag and image parts are skipped when null, so
     * a partial update sends just the fields given. The image part must name itself, as in
     * updateProfile.
     */
    @Multipart
    @POST("api/choirs/update.php")
    suspend fun updateChoir(
        @Part("choir_id") choirId: RequestBody,
        @Part("name") name: RequestBody? = null,
        @Part("remove_choir_image") removeChoirImage: RequestBody? = null,
        @Part choirImage: MultipartBody.Part? = null
    ): ApiMessageResponse

    @GET("api/me/capabilities.php")
    suspend fun getCapabilities(): CapabilityResponse

    @GET("api/billing/android-upgrade-options.php")
    suspend fun getAndroidUpgradeOptions(): AndroidUpgradeOptionsResponse

    @GET("api/metrics/index.php")
    suspend fun getMetrics(): MetricsResponse

    /**
     * view defaults to "received", so it is always sent unless a caller passes null explicitly.
     * The other filters are omitted when null, and unread is sent as the text true or false.
     */
    @GET("api/notifications/index.php")
    suspend fun getNotifications(
        @Query("choir_id") choirId: Int? = null,
        @Query("notification_id") notificationId: Int? = null,
        @Query("view") view: String? = "received",
        @Query("type") type: String? = null,
        @Query("unread") unread: Boolean? = null,
        @Query("limit") limit: Int? = null
    ): NotificationListResponse

    @POST("api/notifications/create.php")
    suspend fun createNotification(
        @Body payload: NotificationCreateRequest
    ): NotificationCreateResponse

    @POST("api/notifications/mark-read.php")
    suspend fun markNotificationRead(
        @Body payload: NotificationIdRequest
    ): NotificationReadResponse

    @POST("api/notifications/delete.php")
    suspend fun deleteNotification(
        @Body payload: NotificationIdRequest
    ): NotificationMutationResponse

    @POST("api/notifications/archive.php")
    suspend fun archiveNotification(
        @Body payload: NotificationIdRequest
    ): ApiMessageResponse

    @POST("api/notifications/restore.php")
    suspend fun restoreNotification(
        @Body payload: NotificationIdRequest
    ): NotificationMutationResponse

    /**
     * Registration returns Response, so the caller can read the status code of a failed
     * registration without an exception. unregisterFcmDevice below throws instead.
     */
    @POST("api/notifications/register-device.php")
    suspend fun registerFcmDevice(
        @Body payload: FcmDeviceRequest
    ): Response<ApiMessageResponse>

    @POST("api/notifications/unregister-device.php")
    suspend fun unregisterFcmDevice(
        @Body payload: FcmDeviceRequest
    ): ApiMessageResponse

    /**
     * Logout sends an empty POST with no body parameter.
     */
    @POST("api/auth/logout.php")
    suspend fun logout(): ApiMessageResponse

    @POST("api/support/create-ticket.php")
    suspend fun createSupportTicket(
        @Body body: SupportTicketCreateRequest
    ): SupportTicketCreateResponse

    // -----------------------------------------------------------------
    //  Invitaciones
    // -----------------------------------------------------------------

    @GET("api/invitations/")
    suspend fun getMyInvitations(): List<InvitationDto>

    /**
     * Validating, accepting and rejecting an invite all parse into ChoirInviteResponse, so one
     * handler can read any of their results.
     */
    @POST("api/choirs/invite-validate.php")
    suspend fun validateInviteToken(@Body body: InviteTokenRequest): ChoirInviteResponse

    @POST("api/choirs/invite-accept.php")
    suspend fun acceptInvite(@Body body: AcceptInviteRequest): ChoirInviteResponse

    @POST("api/choirs/invite-reject.php")
    suspend fun rejectInvite(@Body body: RejectInviteRequest): ChoirInviteResponse
}
