// Backend stand-in: app config, agreements, SMS sign-in (dev_mock), sessions, onboarding, role,
// profile, avatar and review. A moderator's decision is a stand-in-only call (approve, reject,
// restrict).
package stubs.backend

import app.core.network.AcceptAgreementsBody
import app.core.network.AccountAccessData
import app.core.network.AgreementAcceptanceData
import app.core.network.AgreementCheckData
import app.core.network.AppConfigData
import app.core.network.AvatarUploadData
import app.core.network.CapabilitiesData
import app.core.network.ConfirmRoleBody
import app.core.network.ConfirmRoleData
import app.core.network.CurrentProfileData
import app.core.network.LoginData
import app.core.network.OnboardingStatusData
import app.core.network.ProfileIdentityData
import app.core.network.ProfileRevisionBody
import app.core.network.ProfileRevisionData
import app.core.network.RequestSmsBody
import app.core.network.RestoreSessionBody
import app.core.network.RestoreSessionData
import app.core.network.ReviewProfileBody
import app.core.network.ReviewProfileData
import app.core.network.SmsRequestData
import app.core.network.SubmitProfileBody
import app.core.network.SubmitProfileData
import app.core.network.VerifySmsBody
import java.time.Instant
import java.time.Year
import kotlin.random.Random

class User(val id: Long, val mobile: String) {
    var role: String? = null
    var roleLockedAt: String? = null
    var acceptedAgreementVersion: String? = null
    var restrictionReason: String? = null
    var nickname = ""
    var birthYear = 0
    var cityCode: String? = null
    var bio = ""
    var presetId: String? = null
    var avatarFileId: String? = null
    var profileVersion = 0L
    /** none, submitted, pending, approved, rejected, revising */
    var profileStatus = "none"
    var rejectedFields = emptyList<String>()
    var reviewReason: String? = null
    var attributionToken: String? = null
    var referralCode: String? = null
    val approved get() = profileStatus == "approved"
    val photos = mutableListOf<Photo>()
    val presence = Presence()
    var balance = 0L
    var reserved = 0L
}

/** The identity presets a new profile draws its screen name and avatar from. */
private val presets = listOf(
    "p-dawn" to "晨光", "p-river" to "河畔", "p-maple" to "枫叶", "p-cloud" to "云朵",
    "p-pine" to "松林", "p-tide" to "潮汐", "p-ember" to "微火", "p-frost" to "霜花",
)

private val mobilePattern = Regex("^1[3-9][0-9]{9}$")
private val referralPattern = Regex("^[A-Z0-9]{6,12}$")
private val handoffPattern = Regex("^[A-Za-z0-9_-]{43}$")

internal fun Backend.admissionRoutes() {
    route("GET", "api/v1/app-config", public = true) { request ->
        val configVersion = "cfg-$agreementVersion-$privacyVersion"
        AppConfigData(
            agreementVersions = mapOf("terms" to agreementVersion, "privacy" to privacyVersion),
            configVersion = configVersion,
            unchanged = request.query["currentConfigVersion"] == configVersion,
        )
    }
    route("GET", "api/v1/auth/agreements/check", public = true) { request ->
        AgreementCheckData(request.query["acceptedAgreementVersion"] != agreementVersion, agreementVersion, privacyVersion, "dev_mock")
    }
    route("POST", "api/v1/auth/agreements/accept") { request ->
        val body = body<AcceptAgreementsBody>(request)
        if (body.agreementVersion != agreementVersion || body.privacyVersion != privacyVersion) {
            throw ApiError(409, "AGREEMENT_VERSION_EXPIRED", "agreement updated")
        }
        request.me().acceptedAgreementVersion = body.agreementVersion
        AgreementAcceptanceData(id(), true)
    }
    route("POST", "api/v1/auth/sms/request", public = true) { request ->
        val body = body<RequestSmsBody>(request)
        if (!mobilePattern.matches(body.mobile)) throw ApiError(400, "INVALID_MOBILE", "invalid mobile")
        val last = smsRequests.values.lastOrNull { it.mobile == body.mobile }
        if (last != null && last.expiresAt.minusSeconds(SMS_TTL - SMS_RESEND).isAfter(Instant.now())) {
            throw ApiError(429, "RATE_LIMITED", "too many requests")
        }
        val sms = SmsRequest("sms-${id()}", body.mobile, "%06d".format(Random.nextInt(1_000_000)), Instant.now().plusSeconds(SMS_TTL))
        smsRequests[sms.id] = sms
        println("[backend stand-in] dev_mock SMS to ${body.countryCode} ${body.mobile}: code ${sms.code}")
        SmsRequestData(sms.id, SMS_TTL, SMS_RESEND.toInt(), "dev_mock")
    }
    route("POST", "api/v1/auth/sms/verify", public = true) { request ->
        val body = body<VerifySmsBody>(request)
        val sms = smsRequests[body.smsRequestId]
        if (sms == null || sms.mobile != body.mobile || sms.code != body.smsCode || sms.expiresAt.isBefore(Instant.now())) {
            throw ApiError(400, "SMS_CODE_INVALID", "invalid code")
        }
        if (!body.adultConfirmed) throw ApiError(400, "UNDERAGE_RESULT_REQUIRED", "adult confirmation required")
        val handoff = body.attributionHandoffToken
        if (handoff != null && (!handoffPattern.matches(handoff) || handoff in usedHandoffTokens)) {
            throw ApiError(400, "PROMOTION_HANDOFF_TOKEN_INVALID", "handoff token invalid")
        }
        val referral = body.referralCode
        if (referral != null && !referralPattern.matches(referral)) {
            throw ApiError(400, "PROMOTION_REFERRAL_CODE_INVALID", "referral code invalid")
        }
        smsRequests.remove(sms.id)
        val existing = users.firstOrNull { it.mobile == body.mobile }
        val user = existing ?: User(id(), body.mobile).also { users += it }
        if (existing == null && handoff != null) {
            usedHandoffTokens += handoff
            user.attributionToken = handoff
            user.referralCode = referral
        }
        val session = openSession(user)
        LoginData(session.accessToken, session.refreshToken, user.id, existing == null, "dev_mock")
    }
    route("POST", "api/v1/auth/session/restore", public = true) { request ->
        val session = refreshTokens[body<RestoreSessionBody>(request).refreshToken]
            ?: throw ApiError(401, "INVALID_TOKEN", "unknown refresh token")
        if (session.revoked) throw ApiError(401, "SESSION_REVOKED", "session revoked")
        // The access token rotates: the old one stops working.
        accessTokens.remove(session.accessToken)
        session.accessToken = token()
        session.accessExpiresAt = Instant.now().plusSeconds(accessTokenTtlSeconds)
        accessTokens[session.accessToken] = session
        val user = session.user
        RestoreSessionData("authenticated", session.accessToken, user.id, user.role, user.profileStatus)
    }
    route("GET", "api/v1/auth/account-access") { request ->
        val user = request.me()
        val next = when {
            user.restrictionReason != null -> "restriction"
            user.approved -> "${user.role}_home"
            user.role == null -> "role_selection"
            else -> "profile"
        }
        AccountAccessData(if (user.restrictionReason != null) "restricted" else "active", user.restrictionReason, next)
    }
    route("GET", "api/v1/onboarding/status") { request ->
        val user = request.me()
        val next = when {
            user.restrictionReason != null -> "restricted"
            user.role == null -> "role"
            user.profileStatus in setOf("none", "submitted", "revising") -> "profile"
            user.approved -> "complete"
            else -> "profile_review"
        }
        OnboardingStatusData(if (user.role == null) "unselected" else "locked", user.role, "confirmed", user.profileStatus, next)
    }
    route("GET", "api/v1/onboarding/capabilities") { request ->
        val user = request.me()
        val open = user.approved && user.restrictionReason == null
        CapabilitiesData(open && user.role == "male", open, open && user.role == "female")
    }
    route("POST", "api/v1/onboarding/role") { request ->
        val body = body<ConfirmRoleBody>(request)
        val user = request.me()
        if (body.confirmToken != "CONFIRM_ROLE_LOCK") throw ApiError(400, "ROLE_CONFIRMATION_REQUIRED", "confirmation required")
        if (body.selectedRole !in setOf("male", "female")) throw ApiError(400, "INVALID_ROLE", "invalid role")
        if (user.role != null && user.role != body.selectedRole) throw ApiError(409, "ROLE_CONFLICT", "role locked")
        if (user.role == null) {
            user.role = body.selectedRole
            user.roleLockedAt = Instant.now().toString()
        }
        ConfirmRoleData(user.role!!, user.roleLockedAt!!)
    }
    route("GET", "api/v1/onboarding/profile-identity") { request ->
        val choices = presets.filter { it.first != request.query["excludePresetId"] }
        val (presetId, nickname) = choices.random()
        ProfileIdentityData(presetId, nickname, "avatar-$presetId")
    }
    route("POST", "api/v1/profile/avatar-upload") { request ->
        val bytes = part(request, "file")
        if (bytes.isEmpty()) throw ApiError(400, "INVALID_REQUEST", "empty file")
        val fileId = "avatar-${request.me().id}-${id()}"
        files[fileId] = bytes
        AvatarUploadData(fileId, "memory://$fileId", bytes.size.toLong(), "memory")
    }
    route("PUT", "api/v1/profile") { request ->
        val body = body<SubmitProfileBody>(request)
        val user = request.me()
        if (user.role == null) throw ApiError(409, "ROLE_CONFIRMATION_REQUIRED", "role first")
        if (Year.now().value - body.birthYear !in 18..100) throw ApiError(400, "INVALID_BIRTH_YEAR", "出生年份需满 18 周岁")
        val nickname = body.nickname?.trim().orEmpty().ifEmpty { presets.firstOrNull { it.first == body.presetId }?.second.orEmpty() }
        if (nickname.isEmpty() || nickname.length > 16) throw ApiError(400, "INVALID_NICKNAME", "昵称需为 1-16 个字符")
        val avatar = body.avatarFileId
        if (avatar != null && (avatar !in files || !avatar.startsWith("avatar-${user.id}-"))) {
            throw ApiError(400, "INVALID_REQUEST", "unknown avatar file")
        }
        user.birthYear = body.birthYear
        user.presetId = body.presetId
        user.nickname = nickname
        user.cityCode = body.cityCode
        user.bio = body.bio ?: user.bio
        user.avatarFileId = avatar
        user.profileVersion++
        user.profileStatus = "submitted"
        SubmitProfileData(user.id, user.profileVersion, user.profileStatus, "memory")
    }
    route("POST", "api/v1/profile/review") { request ->
        val body = body<ReviewProfileBody>(request)
        val user = request.me()
        if (body.profileVersion != user.profileVersion) throw ApiError(409, "PROFILE_VERSION_CONFLICT", "资料已更新，请重新提交")
        if (user.profileStatus == "submitted") {
            user.profileStatus = "pending"
            user.rejectedFields = emptyList()
            user.reviewReason = null
        }
        ReviewProfileData(user.profileStatus, user.rejectedFields, user.reviewReason, "manual")
    }
    route("POST", "api/v1/profile/revision") { request ->
        val user = request.me()
        body<ProfileRevisionBody>(request)
        if (user.profileStatus != "rejected") throw ApiError(409, "PROFILE_VERSION_CONFLICT", "资料当前无需修改")
        user.profileStatus = "revising"
        ProfileRevisionData(
            mapOf("nickname" to user.nickname, "birth_year" to user.birthYear, "city_code" to user.cityCode, "bio" to user.bio),
            true,
        )
    }
    route("GET", "api/v1/profile/me") { request ->
        val user = request.me()
        CurrentProfileData(
            user.id, user.role.orEmpty(), user.nickname, user.birthYear, user.bio,
            if (user.avatarFileId != null) "uploaded" else "preset",
            user.avatarFileId ?: user.presetId?.let { "avatar-$it" }, user.profileVersion,
        )
    }
    route("GET", "api/v1/profile/me/avatar") { request ->
        Binary(files[request.me().avatarFileId] ?: throw ApiError(404, "NOT_FOUND", "no uploaded avatar"))
    }
}

private const val SMS_TTL = 300L
private const val SMS_RESEND = 60L

// Stand-in only: the moderator's decisions on a user's profile.

fun Backend.approve(mobile: String) = moderate(mobile) { it.profileStatus = "approved" }

fun Backend.reject(mobile: String, fields: List<String>, reason: String) = moderate(mobile) {
    it.profileStatus = "rejected"
    it.rejectedFields = fields
    it.reviewReason = reason
}

fun Backend.restrict(mobile: String, reason: String) = moderate(mobile) { it.restrictionReason = reason }

private fun Backend.moderate(mobile: String, decide: (User) -> Unit) = synchronized(this) {
    decide(users.first { it.mobile == mobile })
}
