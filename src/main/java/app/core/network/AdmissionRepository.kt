/*
 * Wraps the admission, login and profile endpoints of one API service so that callers get typed
 * ApiResult values. Every method hands a lambda to the shared ApiClient, which supplies the
 * service as `it`. JSON responses go through execute, while avatar and photo-content downloads go
 * through executeBinary to yield raw bytes. The client is the repository's only state, so each
 * method is independent and builds its request body from its arguments just before the call.
 */
package app.core.network

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class AdmissionRepository(
    private val client: ApiClient,
) {
    suspend fun appConfig(): ApiResult<AppConfigData> =
        client.execute { it.getAppConfig() }

    suspend fun checkAgreements(
        acceptedVersion: String?,
    ): ApiResult<AgreementCheckData> = client.execute { it.checkAgreements(acceptedVersion) }

    suspend fun acceptAgreements(
        body: AcceptAgreementsBody,
    ): ApiResult<AgreementAcceptanceData> = client.execute { it.acceptAgreements(body) }

    suspend fun restoreSession(
        refreshToken: String,
    ): ApiResult<RestoreSessionData> = client.execute {
        it.restoreSession(RestoreSessionBody(refreshToken))
    }

    suspend fun requestSms(
        mobile: String,
    ): ApiResult<SmsRequestData> = client.execute {
        // The prefix "+86" and the purpose "login" are fixed, so this only ever requests login
        // codes under that prefix. The mobile number is forwarded without reformatting.
        it.requestSms(
            RequestSmsBody(
                "+86",
                mobile,
                "login",
            ),
        )
    }

    suspend fun verifySms(
        requestId: String,
        mobile: String,
        code: String,
        adultConfirmed: Boolean,
        attributionHandoffToken: String? = null,
        referralCode: String? = null,
    ): ApiResult<LoginData> =
        client.execute {
            // When the caller omits attributionHandoffToken and referralCode, they are placed into
            // VerifySmsBody as null.
            it.verifySms(
                VerifySmsBody(
                    requestId,
                    mobile,
                    code,
                    adultConfirmed,
                    attributionHandoffToken,
                    referralCode,
                ),
            )
        }

    suspend fun accountAccess(): ApiResult<AccountAccessData> =
        client.execute { it.accountAccess() }

    suspend fun onboardingStatus(): ApiResult<OnboardingStatusData> = client.execute { it.onboardingStatus() }

    suspend fun profileIdentity(excludePresetId: String? = null): ApiResult<ProfileIdentityData> =
        client.execute { it.profileIdentity(excludePresetId) }

    suspend fun confirmRole(role: String): ApiResult<ConfirmRoleData> =
        client.execute { it.confirmRole(ConfirmRoleBody(role, "CONFIRM_ROLE_LOCK")) }

    suspend fun currentProfile(): ApiResult<CurrentProfileData> = client.execute { it.currentProfile() }

    /**
     * executeBinary yields the response as a ByteArray instead of parsed data, and
     * ownProfilePhotoContent below works the same way.
     */
    suspend fun currentProfileAvatar(): ApiResult<ByteArray> = client.executeBinary { it.currentProfileAvatar() }

    suspend fun ownProfilePhotos(): ApiResult<ProfilePhotosData> = client.execute { it.ownProfilePhotos() }

    suspend fun ownProfilePhotoContent(photoId: Long): ApiResult<ByteArray> =
        client.executeBinary { it.ownProfilePhotoContent(photoId) }

    suspend fun uploadOwnProfilePhoto(jpegBytes: ByteArray): ApiResult<UploadProfilePhotoData> {
        // The bytes are labelled image/jpeg without inspecting them. The multipart field is "file"
        // with the fixed name "display-photo.jpg", the same shape as uploadProfileAvatar apart
        // from the file name.
        val body = jpegBytes.toRequestBody("image/jpeg".toMediaType())
        val part = MultipartBody.Part.createFormData("file", "display-photo.jpg", body)
        return client.execute { it.uploadOwnProfilePhoto(part) }
    }

    suspend fun setOwnProfilePhotoCover(photoId: Long): ApiResult<ProfilePhotoMutationData> =
        client.execute { it.setOwnProfilePhotoCover(photoId) }

    suspend fun deleteOwnProfilePhoto(photoId: Long): ApiResult<ProfilePhotoDeleteData> =
        client.execute { it.deleteOwnProfilePhoto(photoId) }

    suspend fun updateCurrentProfile(body: UpdateCurrentProfileBody): ApiResult<UpdateCurrentProfileData> =
        client.execute { it.updateCurrentProfile(body) }

    suspend fun uploadProfileAvatar(jpegBytes: ByteArray): ApiResult<AvatarUploadData> {
        // This matches uploadOwnProfilePhoto except for the file name "avatar.jpg" and the
        // endpoint it calls.
        val body = jpegBytes.toRequestBody("image/jpeg".toMediaType())
        val part = MultipartBody.Part.createFormData("file", "avatar.jpg", body)
        return client.execute { it.uploadProfileAvatar(part) }
    }

    suspend fun submitProfile(body: SubmitProfileBody): ApiResult<SubmitProfileData> = client.execute { it.submitProfile(body) }

    suspend fun reviewProfile(body: ReviewProfileBody): ApiResult<ReviewProfileData> = client.execute { it.reviewProfile(body) }

    suspend fun capabilities(): ApiResult<CapabilitiesData> = client.execute { it.capabilities() }

    /**
     * The field list and reason travel together in one ProfileRevisionBody, and an empty list is
     * passed through unchanged.
     */
    suspend fun profileRevision(fields: List<String>, reason: String): ApiResult<ProfileRevisionData> =
        client.execute { it.profileRevision(ProfileRevisionBody(fields, reason)) }
}
