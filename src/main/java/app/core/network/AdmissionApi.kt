/*
 * Retrofit service declaring the admission HTTP endpoints as suspend functions, on relative paths
 * resolved against the Retrofit base URL. Most calls decode their JSON into an ApiEnvelope
 * wrapping a typed payload. The two that return ResponseBody hand back the raw, undecoded response
 * instead. Request bodies are serialized from the matching data classes. Nullable query parameters
 * default to null, so Retrofit leaves them out of the URL. Uploads are sent as multipart parts.
 */
package app.core.network

import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface AdmissionApi {
    @POST("api/v1/auth/sms/request")
    suspend fun requestSms(@Body body: RequestSmsBody): ApiEnvelope<SmsRequestData>

    @POST("api/v1/auth/sms/verify")
    suspend fun verifySms(@Body body: VerifySmsBody): ApiEnvelope<LoginData>

    @POST("api/v1/auth/session/restore")
    suspend fun restoreSession(@Body body: RestoreSessionBody): ApiEnvelope<RestoreSessionData>

    @GET("api/v1/auth/account-access")
    suspend fun accountAccess(): ApiEnvelope<AccountAccessData>

    @GET("api/v1/onboarding/status")
    suspend fun onboardingStatus(): ApiEnvelope<OnboardingStatusData>

    @POST("api/v1/profile/revision")
    suspend fun profileRevision(@Body body: ProfileRevisionBody): ApiEnvelope<ProfileRevisionData>

    /**
     * Both queries are optional, so a bare call sends no query string. Passing only
     * currentConfigVersion adds just that one parameter.
     */
    @GET("api/v1/app-config")
    suspend fun getAppConfig(
        @Query("role") role: String? = null,
        @Query("currentConfigVersion") currentConfigVersion: String? = null,
    ): ApiEnvelope<AppConfigData>

    @GET("api/v1/auth/agreements/check")
    suspend fun checkAgreements(
        @Query("acceptedAgreementVersion") acceptedAgreementVersion: String? = null,
    ): ApiEnvelope<AgreementCheckData>

    @POST("api/v1/auth/agreements/accept")
    suspend fun acceptAgreements(@Body body: AcceptAgreementsBody): ApiEnvelope<AgreementAcceptanceData>

    @GET("api/v1/onboarding/capabilities")
    suspend fun capabilities(): ApiEnvelope<CapabilitiesData>

    @POST("api/v1/onboarding/role")
    suspend fun confirmRole(@Body body: ConfirmRoleBody): ApiEnvelope<ConfirmRoleData>

    @PUT("api/v1/profile")
    suspend fun submitProfile(@Body body: SubmitProfileBody): ApiEnvelope<SubmitProfileData>

    @POST("api/v1/profile/review")
    suspend fun reviewProfile(@Body body: ReviewProfileBody): ApiEnvelope<ReviewProfileData>

    @GET("api/v1/profile/me")
    suspend fun currentProfile(): ApiEnvelope<CurrentProfileData>

    @PUT("api/v1/profile/me")
    suspend fun updateCurrentProfile(@Body body: UpdateCurrentProfileBody): ApiEnvelope<UpdateCurrentProfileData>

    /**
     * Returns the undecoded body instead of an envelope. The caller owns it and must close it
     * after reading, or the connection stays held.
     */
    @GET("api/v1/profile/me/avatar")
    suspend fun currentProfileAvatar(): ResponseBody

    @GET("api/v1/onboarding/profile-identity")
    suspend fun profileIdentity(
        @Query("excludePresetId") excludePresetId: String? = null,
    ): ApiEnvelope<ProfileIdentityData>

    @Multipart
    @POST("api/v1/profile/avatar-upload")
    suspend fun uploadProfileAvatar(@Part file: MultipartBody.Part): ApiEnvelope<AvatarUploadData>

    @GET("api/v1/profile/me/photos")
    suspend fun ownProfilePhotos(): ApiEnvelope<ProfilePhotosData>

    @Multipart
    @POST("api/v1/profile/me/photos")
    suspend fun uploadOwnProfilePhoto(
        @Part file: MultipartBody.Part,
    ): ApiEnvelope<UploadProfilePhotoData>

    /**
     * photoId fills the {photoId} path segment, so photo 42 becomes
     * api/v1/profile/me/photos/42/cover.
     */
    @PUT("api/v1/profile/me/photos/{photoId}/cover")
    suspend fun setOwnProfilePhotoCover(
        @Path("photoId") photoId: Long,
    ): ApiEnvelope<ProfilePhotoMutationData>

    @DELETE("api/v1/profile/me/photos/{photoId}")
    suspend fun deleteOwnProfilePhoto(
        @Path("photoId") photoId: Long,
    ): ApiEnvelope<ProfilePhotoDeleteData>

    /**
     * Uses the same raw-body handling as currentProfileAvatar, and places photoId in the path as
     * the cover and delete calls do.
     */
    @GET("api/v1/profile/me/photos/{photoId}/content")
    suspend fun ownProfilePhotoContent(@Path("photoId") photoId: Long): ResponseBody
}
