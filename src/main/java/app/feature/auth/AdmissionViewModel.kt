/*
 * Runs the admission flow as one state machine: agreement consent, SMS login, role choice, profile
 * editing and profile review. The output is the AdmissionUiState flow, and its route field picks
 * the screen. Screen actions come in through the on*Action entry points. Network work runs in
 * viewModelScope coroutines that call the repository and fold each ApiResult into the state with
 * update. After each successful authentication step, control ends up in resolveServerRoute, which
 * may hand off to resolveOnboardingRoute or activateBoundary. Tokens and the accepted agreement
 * version live in the secure token store, and pending attribution lives in its own store. Both
 * stores are always cleared together.
 */
package app.feature.auth

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.core.network.AcceptAgreementsBody
import app.core.network.AdmissionRepository
import app.core.network.ApiClient
import app.core.network.ApiResult
import app.core.network.ProfileRevisionData
import app.core.network.ReviewProfileBody
import app.core.network.SecureTokenStore
import app.core.network.SessionTokens
import app.core.network.SubmitProfileBody
import app.core.ui.GlobalErrorPresenter
import app.core.ui.PresentedError
import app.core.ui.RecoveryAction
import app.feature.profile.ProfileDraft
import app.feature.profile.ProfileEditScreenAction
import app.feature.profile.ReviewStatusScreenAction
import app.feature.profile.ReviewStatusUiState
import app.feature.promotion.PendingAttributionStore
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * All dependencies are built here from the application context instead of being passed in, and
 * bootstrap starts as soon as an instance exists. Every public entry point only mutates _uiState
 * or launches a coroutine; none of them returns a result to the caller.
 */
class AdmissionViewModel(application: Application) : AndroidViewModel(application) {
    private val tokenStore = SecureTokenStore(application.applicationContext)
    private val pendingAttributionStore = PendingAttributionStore(application.applicationContext)
    /**
     * The API client that backs the repository gets the same token store instance this class
     * reads, saves, updates and clears.
     */
    private val repository = AdmissionRepository(ApiClient.create(application.applicationContext, tokenStore))
    private val _uiState = MutableStateFlow(AdmissionUiState())
    /**
     * Agreement and privacy versions the user consented to that the server has not yet confirmed,
     * plus the route to show if sending them fails. Cleared only after acceptAgreements succeeds.
     * While it is set, retryLogin may resend it instead of redoing SMS login.
     */
    private var pendingAgreement: PendingAgreement? = null
    /**
     * Handle of the one-second resend timer. Keeping it lets a new SMS request or a changed mobile
     * number cancel the old countdown, so two loops never decrement resendAfterSec at once.
     */
    private var smsResendCountdown: Job? = null
    val uiState: StateFlow<AdmissionUiState> = _uiState.asStateFlow()

    /**
     * Every new instance starts on LOADING, and the first real route depends on app config, the
     * agreement check and whether tokens are stored.
     */
    init {
        bootstrap()
    }

    /**
     * Reject and SetAccepted only change local flags, Accept does the network work, and Retry
     * reruns the whole bootstrap including the app config call.
     */
    fun onAgreementAction(action: AgreementScreenAction) {
        when (action) {
            // Rejecting also unchecks the box, so acceptAgreementSelection returns early until a
            // SetAccepted(true) arrives.
            AgreementScreenAction.Reject -> _uiState.update {
                it.copy(agreement = it.agreement.copy(checked = false, rejected = true, error = null))
            }
            AgreementScreenAction.Accept -> acceptAgreementSelection()
            is AgreementScreenAction.SetAccepted -> _uiState.update {
                it.copy(agreement = it.agreement.copy(checked = action.accepted, rejected = false, error = null))
            }
            AgreementScreenAction.Retry -> bootstrap()
        }
    }

    fun onLoginAction(action: LoginScreenAction) {
        when (action) {
            is LoginScreenAction.MobileChanged -> {
                // A new number invalidates the previous SMS request. The countdown stops, and
                // request id, code, timers and provider mode reset. resendAfterSec = 0 lets
                // requestSms run at once for the new number.
                smsResendCountdown?.cancel()
                _uiState.update {
                    it.copy(
                        login = it.login.copy(
                            mobile = action.value,
                            smsRequestId = null,
                            smsCode = "",
                            error = null,
                            resendAfterSec = 0,
                            expiresInSec = 0,
                            providerMode = "",
                        ),
                    )
                }
            }
            is LoginScreenAction.CodeChanged -> _uiState.update {
                it.copy(login = it.login.copy(smsCode = action.value, error = null))
            }
            is LoginScreenAction.InviteCodeChanged -> _uiState.update {
                it.copy(login = it.login.copy(inviteCode = action.value, error = null))
            }
            is LoginScreenAction.SetAdultConfirmed -> _uiState.update {
                it.copy(login = it.login.copy(adultConfirmed = action.confirmed, error = null))
            }
            is LoginScreenAction.SetAgreementAccepted -> _uiState.update {
                // This is the same agreement checkbox state that verifySms checks, so consent
                // given on the login screen counts as consent for the login call.
                it.copy(
                    agreement = it.agreement.copy(checked = action.accepted, rejected = false, error = null),
                    login = it.login.copy(error = null),
                )
            }
            LoginScreenAction.SendCode -> requestSms()
            LoginScreenAction.Login -> verifySms()
            // retryLogin decides which step to repeat, based on the current error and how far the
            // flow got.
            LoginScreenAction.Retry -> retryLogin()
        }
    }

    fun onRoleAction(action: RoleSelectionScreenAction) {
        when (action) {
            is RoleSelectionScreenAction.Select -> _uiState.update {
                it.copy(
                    role = it.role.copy(
                        selectedRole = action.role,
                        showConfirmation = false,
                        error = null,
                    ),
                )
            }
            RoleSelectionScreenAction.RequestConfirmation -> _uiState.update {
                // The dialog opens only when a role is selected. With selectedRole null this
                // leaves showConfirmation false.
                it.copy(role = it.role.copy(showConfirmation = it.role.selectedRole != null))
            }
            RoleSelectionScreenAction.DismissConfirmation -> _uiState.update {
                it.copy(role = it.role.copy(showConfirmation = false))
            }
            RoleSelectionScreenAction.Confirm -> confirmRole()
            // Retry repeats the confirmation call with whatever role is still selected; if none
            // is, confirmRole returns without doing anything.
            RoleSelectionScreenAction.Retry -> confirmRole()
        }
    }

    /**
     * Field edits only change the local draft through updateDraft. Nothing reaches the server
     * until submitProfile runs.
     */
    fun onProfileAction(action: ProfileEditScreenAction) {
        when (action) {
            is ProfileEditScreenAction.NicknameChanged -> updateDraft {
                it.copy(nickname = action.value)
            }
            is ProfileEditScreenAction.BirthYearChanged -> updateDraft {
                it.copy(birthYear = action.value)
            }
            is ProfileEditScreenAction.CityCodeChanged -> updateDraft {
                it.copy(cityCode = action.value)
            }
            is ProfileEditScreenAction.BioChanged -> updateDraft {
                it.copy(bio = action.value)
            }
            is ProfileEditScreenAction.AvatarFileChanged -> updateDraft {
                it.copy(avatarFileId = action.value)
            }
            is ProfileEditScreenAction.AvatarSelected -> uploadProfileAvatar(action.jpegBytes)
            // A blank avatarFileId makes submitProfile send null, and makes reviewProfile fall
            // back to the identity preset id as the avatar.
            ProfileEditScreenAction.UsePresetAvatar -> _uiState.update {
                it.copy(
                    profile = it.profile.copy(
                        draft = it.profile.draft.copy(avatarFileId = ""),
                        avatarPreviewJpeg = null,
                        avatarUploading = false,
                        avatarUploadNeedsRetry = false,
                        error = null,
                    ),
                )
            }
            ProfileEditScreenAction.RerollIdentity -> rerollProfileIdentity()
            ProfileEditScreenAction.Submit -> submitProfile()
            // Retry repeats the step most likely to have failed. A failed avatar upload comes
            // first, then a missing identity preset, and otherwise the profile submission.
            ProfileEditScreenAction.Retry -> {
                val profile = _uiState.value.profile
                when {
                    // The preview bytes kept by uploadProfileAvatar are sent again, so the user
                    // does not have to pick the image a second time.
                    profile.avatarUploadNeedsRetry && profile.avatarPreviewJpeg != null -> uploadProfileAvatar(profile.avatarPreviewJpeg)
                    profile.draft.identityPresetId.isBlank() -> rerollProfileIdentity()
                    else -> submitProfile()
                }
            }
        }
    }

    fun onReviewAction(action: ReviewStatusScreenAction) {
        when (action) {
            // Refresh and Retry both re-poll onboarding status, and Revise asks the server to
            // reopen the profile for editing.
            ReviewStatusScreenAction.Refresh -> refreshReviewStatus()
            ReviewStatusScreenAction.Revise -> requestRevision()
            ReviewStatusScreenAction.Retry -> refreshReviewStatus()
            // Going back to the profile is a local route change only; no server call is made and
            // the review data stays in place.
            ReviewStatusScreenAction.BackToProfile -> _uiState.update {
                it.copy(route = AdmissionRoute.PROFILE_EDIT, review = it.review.copy(error = null, busy = false))
            }
        }
    }

    /**
     * Drops tokens and attribution, then shows a fresh login state. The agreement versions are
     * kept but the checkbox is cleared, so consent must be given again. The work runs in its own
     * coroutine, so when resolveServerRoute calls this, the route change happens after that call
     * has returned.
     */
    fun restartLogin() {
        viewModelScope.launch {
            clearSessionAndPendingAttribution()
            _uiState.update {
                it.copy(
                    route = AdmissionRoute.LOGIN,
                    agreement = it.agreement.copy(checked = false, rejected = false, error = null),
                    login = LoginUiState(),
                )
            }
        }
    }

    /**
     * Decides the first screen. It reads the tokens, fetches app config, then checks the
     * agreements against the locally saved accepted version. Either failure routes by token
     * presence: without tokens, go to LOGIN with the error on both agreement and login state; with
     * tokens, go to AGREEMENT with the error there.
     */
    private fun bootstrap() {
        viewModelScope.launch {
            _uiState.update { it.copy(route = AdmissionRoute.LOADING, agreement = it.agreement.copy(busy = true, error = null)) }
            // Tokens are read once, before any call, and every branch below chooses its route by
            // whether this value is null.
            val tokens = tokenStore.read()
            when (val appConfig = repository.appConfig()) {
                is ApiResult.Failure -> {
                    val error = GlobalErrorPresenter.present(appConfig)
                    _uiState.update {
                        if (tokens == null) {
                            it.copy(route = AdmissionRoute.LOGIN, agreement = it.agreement.copy(busy = false, error = error), login = it.login.copy(busy = false, error = error))
                        } else {
                            it.copy(route = AdmissionRoute.AGREEMENT, agreement = it.agreement.copy(busy = false, error = error))
                        }
                    }
                }
                is ApiResult.Success -> {
                    val acceptedAgreementVersion = tokenStore.acceptedAgreementVersion()
                    // The server is told which version was last saved locally, and its answer sets
                    // agreementRequired plus the current versions to show.
                    when (val check = repository.checkAgreements(acceptedAgreementVersion)) {
                        is ApiResult.Failure -> {
                            val error = GlobalErrorPresenter.present(check)
                            _uiState.update {
                                if (tokens == null) {
                                    it.copy(route = AdmissionRoute.LOGIN, agreement = it.agreement.copy(busy = false, error = error), login = it.login.copy(busy = false, error = error))
                                } else {
                                    it.copy(route = AdmissionRoute.AGREEMENT, agreement = it.agreement.copy(busy = false, error = error))
                                }
                            }
                        }
                        is ApiResult.Success -> {
                            _uiState.update {
                                // The whole AgreementUiState is replaced. Only the versions and
                                // provider mode come from the server, so checked, rejected, busy
                                // and error take the class defaults.
                                it.copy(
                                    agreement = AgreementUiState(
                                        agreementVersion = check.data.agreementVersion,
                                        privacyVersion = check.data.privacyVersion,
                                        providerMode = check.data.providerMode,
                                    ),
                                )
                            }
                            // No session means login, where consent is collected together with
                            // SMS. A session plus a newer required agreement means the agreement
                            // screen. Otherwise the session is restored and routed.
                            if (tokens == null) {
                                _uiState.update {
                                    it.copy(
                                        route = AdmissionRoute.LOGIN,
                                        agreement = it.agreement.copy(checked = false, rejected = false),
                                        login = it.login.copy(error = null),
                                    )
                                }
                            } else if (check.data.agreementRequired) {
                                _uiState.update { it.copy(route = AdmissionRoute.AGREEMENT) }
                            } else {
                                restoreSession(tokens)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun acceptAgreementSelection() {
        val agreement = _uiState.value.agreement
        // Nothing happens unless the box is checked and the versions are known. An unchecked box
        // or a failed bootstrap (blank version) both stop here.
        if (!agreement.checked || agreement.agreementVersion.isBlank()) {
            return
        }
        // Consent is recorded before any network call, with AGREEMENT as the route to show if
        // sending fails. If no session exists, the record stays set while the user logs in.
        pendingAgreement = PendingAgreement(
            agreementVersion = agreement.agreementVersion,
            privacyVersion = agreement.privacyVersion,
            failureRoute = AdmissionRoute.AGREEMENT,
        )
        viewModelScope.launch {
            val tokens = tokenStore.read()
            if (tokens == null) {
                _uiState.update { it.copy(route = AdmissionRoute.LOGIN) }
                return@launch
            }
            _uiState.update { it.copy(agreement = it.agreement.copy(busy = true, error = null)) }
            // The stored refresh token is exchanged for a new access token first. On failure the
            // session and attribution are dropped, and login shows the presented error.
            when (val restore = repository.restoreSession(tokens.refreshToken)) {
                is ApiResult.Failure -> {
                    clearSessionAndPendingAttribution()
                    val error = GlobalErrorPresenter.present(restore)
                    _uiState.update {
                        it.copy(
                            route = AdmissionRoute.LOGIN,
                            agreement = it.agreement.copy(busy = false),
                            login = it.login.copy(error = error),
                        )
                    }
                    return@launch
                }
                is ApiResult.Success -> {
                    tokenStore.updateAccessToken(restore.data.accessToken)
                    // Attribution is cleared on every successful restore, as in restoreSession, so
                    // a restored session never sends an old handoff token at a later login.
                    pendingAttributionStore.clear()
                    // This sends the recorded consent; on success it goes on into server route
                    // resolution.
                    persistPendingAgreement()
                }
            }
        }
    }

    /**
     * Called from bootstrap only when no new agreement is required. Unlike
     * acceptAgreementSelection, a failed restore here sends the user to login with no error shown.
     */
    private suspend fun restoreSession(tokens: SessionTokens) {
        when (val restore = repository.restoreSession(tokens.refreshToken)) {
            is ApiResult.Failure -> {
                clearSessionAndPendingAttribution()
                _uiState.update {
                    it.copy(
                        route = AdmissionRoute.LOGIN,
                        login = it.login.copy(error = null),
                    )
                }
            }
            is ApiResult.Success -> {
                tokenStore.updateAccessToken(restore.data.accessToken)
                pendingAttributionStore.clear()
                resolveServerRoute()
            }
        }
    }

    /**
     * The checks run in order. A blank agreement version or a REFRESH_AGREEMENT error restarts
     * bootstrap. Recorded consent plus an access token means login already succeeded, so only the
     * acceptance is resent. With no SMS request id a code is requested; otherwise the code is
     * verified.
     */
    private fun retryLogin() {
        val state = _uiState.value
        if (state.agreement.agreementVersion.isBlank() || state.login.error?.recoveryAction == RecoveryAction.REFRESH_AGREEMENT) {
            bootstrap()
            return
        }
        if (pendingAgreement != null && tokenStore.currentAccessToken() != null) {
            viewModelScope.launch { persistPendingAgreement() }
        } else if (state.login.smsRequestId == null) {
            requestSms()
        } else {
            verifySms()
        }
    }

    private fun requestSms() {
        val login = _uiState.value.login
        // The number must be exactly 11 characters, the resend timer must have run out, and no
        // request may be in flight. For example, a 10-character number or resendAfterSec = 12
        // makes this return silently.
        if (login.mobile.length != 11 || login.resendAfterSec > 0 || login.busy) {
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(login = it.login.copy(busy = true, error = null)) }
            // The number sent is the one captured before launch, not whatever the field holds when
            // the call returns.
            when (val result = repository.requestSms(login.mobile)) {
                is ApiResult.Failure -> _uiState.update {
                    it.copy(login = it.login.copy(busy = false, error = GlobalErrorPresenter.present(result)))
                }
                is ApiResult.Success -> {
                    _uiState.update {
                        it.copy(
                            login = it.login.copy(
                                busy = false,
                                smsRequestId = result.data.smsRequestId,
                                resendAfterSec = result.data.resendAfterSec,
                                expiresInSec = result.data.expiresInSec,
                                providerMode = result.data.providerMode,
                            ),
                        )
                    }
                    // The countdown starts only after success, and it starts from the server's
                    // resendAfterSec.
                    startSmsResendCountdown()
                }
            }
        }
    }

    /**
     * Decrements resendAfterSec once a second, re-reading the current state on each pass. For
     * example, 60 ends after about 60 ticks at 0. coerceAtLeast(0) keeps the value from going
     * negative if something else lowered it in the meantime.
     */
    private fun startSmsResendCountdown() {
        smsResendCountdown?.cancel()
        smsResendCountdown = viewModelScope.launch {
            while (_uiState.value.login.resendAfterSec > 0) {
                delay(1_000)
                _uiState.update {
                    it.copy(login = it.login.copy(resendAfterSec = (it.login.resendAfterSec - 1).coerceAtLeast(0)))
                }
            }
        }
    }

    private fun verifySms() {
        val state = _uiState.value
        val login = state.login
        // Without a request id from requestSms there is nothing to verify, so this returns
        // silently.
        val requestId = login.smsRequestId ?: return
        // Exactly six code characters are required, along with adult confirmation, a checked
        // agreement and a known agreement version. Any missing item makes the action a no-op.
        if (login.smsCode.length != 6 || !login.adultConfirmed || !state.agreement.checked || state.agreement.agreementVersion.isBlank()) {
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(login = it.login.copy(busy = true, error = null)) }
            // Any pending attribution's raw handoff token is sent with the verification. An invite
            // code that trims to empty becomes null, so no referral is sent.
            val pendingAttribution = pendingAttributionStore.read()
            when (
                val result = repository.verifySms(
                    requestId = requestId,
                    mobile = login.mobile,
                    code = login.smsCode,
                    adultConfirmed = login.adultConfirmed,
                    attributionHandoffToken = pendingAttribution?.rawHandoffToken,
                    referralCode = login.inviteCode.trim().ifEmpty { null },
                )
            ) {
                is ApiResult.Failure -> {
                    // Only an invalid handoff token is dropped, so the next attempt does not send
                    // it again; other failures keep it for a retry.
                    if (result.errorCode == "PROMOTION_HANDOFF_TOKEN_INVALID") {
                        pendingAttributionStore.clear()
                    }
                    // An invalid referral code gets a fixed local message with RecoveryAction.NONE
                    // and the server request id, instead of the presenter's generic mapping.
                    val error = if (result.errorCode == "PROMOTION_REFERRAL_CODE_INVALID") {
                        PresentedError(
                            "邀请码无效或已失效，请检查后重试；也可以清空邀请码继续。",
                            null,
                            RecoveryAction.NONE,
                            result.requestId,
                        )
                    } else {
                        GlobalErrorPresenter.present(result)
                    }
                    _uiState.update {
                    it.copy(login = it.login.copy(busy = false, error = error))
                }
            }
            is ApiResult.Success -> {
                // Tokens are stored and attribution cleared before any later call, so the
                // following authenticated requests see the new session.
                saveSessionAndClearPendingAttribution(SessionTokens(result.data.accessToken, result.data.refreshToken))
                _uiState.update {
                    it.copy(login = it.login.copy(busy = false, providerMode = result.data.providerMode))
                }
                // Compares the locally saved accepted version with the version captured when login
                // was pressed. A mismatch records consent with failureRoute LOGIN and sends it. A
                // match goes straight to route resolution.
                val acceptedVersion = tokenStore.acceptedAgreementVersion()
                if (acceptedVersion != state.agreement.agreementVersion) {
                    pendingAgreement = PendingAgreement(state.agreement.agreementVersion, state.agreement.privacyVersion, AdmissionRoute.LOGIN)
                    persistPendingAgreement()
                } else {
                    resolveServerRoute()
                    }
                }
            }
        }
    }

    /**
     * Saving a session always clears pending attribution, so a handoff token is used for at most
     * one successful login.
     */
    private suspend fun saveSessionAndClearPendingAttribution(tokens: SessionTokens) {
        tokenStore.save(tokens)
        pendingAttributionStore.clear()
    }

    /**
     * Every session loss in this class goes through here, so tokens and attribution are always
     * dropped together.
     */
    private suspend fun clearSessionAndPendingAttribution() {
        tokenStore.clear()
        pendingAttributionStore.clear()
    }

    /**
     * With no recorded consent it only resolves the route. Otherwise it sends the versions with
     * the current time. A session error clears everything and shows login. Any other error is
     * shown on failureRoute's screen. Success saves the version locally, so the next bootstrap
     * check sends it, clears the record and resolves the route.
     */
    private suspend fun persistPendingAgreement() {
        val pending = pendingAgreement ?: run {
            resolveServerRoute()
            return
        }
        when (
            val result = repository.acceptAgreements(
                AcceptAgreementsBody(
                    agreementVersion = pending.agreementVersion,
                    privacyVersion = pending.privacyVersion,
                    acceptedAt = Instant.now().toString(),
                ),
            )
        ) {
            is ApiResult.Failure -> {
                // Session errors win over failureRoute: the user must log in again, whichever
                // screen sent the consent.
                if (result.errorCode in SESSION_ERRORS) {
                    clearSessionAndPendingAttribution()
                    val error = GlobalErrorPresenter.present(result)
                    _uiState.update {
                        it.copy(
                            route = AdmissionRoute.LOGIN,
                            agreement = it.agreement.copy(busy = false),
                            login = it.login.copy(busy = false, error = error),
                        )
                    }
                    return
                }
                val error = GlobalErrorPresenter.present(result)
                _uiState.update {
                    // With failureRoute LOGIN the error is shown on the login screen and the
                    // agreement error is cleared. Any other route puts the error on the agreement
                    // screen.
                    when (pending.failureRoute) {
                        AdmissionRoute.LOGIN -> it.copy(
                            route = AdmissionRoute.LOGIN,
                            agreement = it.agreement.copy(busy = false, error = null),
                            login = it.login.copy(busy = false, error = error),
                        )
                        else -> it.copy(route = AdmissionRoute.AGREEMENT, agreement = it.agreement.copy(busy = false, error = error))
                    }
                }
            }
            is ApiResult.Success -> {
                // The local copy must match the server before pendingAgreement is cleared.
                // verifySms and bootstrap both compare against this saved value.
                tokenStore.saveAcceptedAgreementVersion(pending.agreementVersion)
                pendingAgreement = null
                _uiState.update { it.copy(agreement = it.agreement.copy(busy = false)) }
                resolveServerRoute()
            }
        }
    }

    /**
     * Asks the server for the account's next route and maps the string. Failures go to
     * handleAuthenticatedFailure. Any value not listed, including role_selection and profile,
     * falls through to the onboarding lookup.
     */
    private suspend fun resolveServerRoute() {
        when (val result = repository.accountAccess()) {
            is ApiResult.Failure -> handleAuthenticatedFailure(result)
            is ApiResult.Success -> {
                // "login" starts restartLogin's own coroutine, so that route change lands after
                // this function returns.
                when (result.data.nextRoute) {
                    "login" -> restartLogin()
                    "restriction" -> _uiState.update {
                        it.copy(route = AdmissionRoute.RESTRICTED, restrictionReason = result.data.restrictionReason)
                    }
                    "male_home" -> activateBoundary(AdmissionRoute.MALE_ENTRY_BOUNDARY)
                    "female_home" -> activateBoundary(AdmissionRoute.FEMALE_ENTRY_BOUNDARY)
                    "role_selection", "profile" -> resolveOnboardingRoute()
                    else -> resolveOnboardingRoute()
                }
            }
        }
    }

    /**
     * Maps the server's onboarding step to a screen. A role reported by the server replaces the
     * local choice; otherwise the local choice is kept. The profile step locks the role only when
     * the server reports one. Approved review and complete both loop back into resolveServerRoute.
     * Unknown steps and unknown review statuses show the review screen with status "error".
     */
    private suspend fun resolveOnboardingRoute() {
        when (val result = repository.onboardingStatus()) {
            is ApiResult.Failure -> handleAuthenticatedFailure(result)
            is ApiResult.Success -> {
                when (result.data.nextStep) {
                    "login" -> restartLogin()
                    "role" -> _uiState.update {
                        it.copy(
                            route = AdmissionRoute.ROLE_SELECTION,
                            role = it.role.copy(
                                selectedRole = result.data.role ?: it.role.selectedRole,
                                roleLocked = false,
                                error = null,
                            ),
                        )
                    }.also { ensureProfileIdentity() }
                    "profile" -> _uiState.update {
                        it.copy(
                            route = AdmissionRoute.PROFILE_EDIT,
                            role = it.role.copy(
                                selectedRole = result.data.role ?: it.role.selectedRole,
                                roleLocked = result.data.role != null,
                                error = null,
                            ),
                        )
                    }.also { ensureProfileIdentity() }
                    "profile_review" -> when (result.data.profileStatus) {
                        "rejected" -> _uiState.update {
                            it.copy(
                                route = AdmissionRoute.REVIEW_STATUS,
                                role = it.role.copy(
                                    selectedRole = result.data.role ?: it.role.selectedRole,
                                    roleLocked = result.data.role != null,
                                ),
                                review = it.review.copy(
                                    busy = false,
                                    reviewStatus = "rejected",
                                    rejectedFields = listOf("profile"),
                                    reviewReason = "PROFILE_REJECTED",
                                    error = null,
                                ),
                            )
                        }
                        "approved" -> resolveServerRoute()
                        else -> _uiState.update {
                            it.copy(
                                route = AdmissionRoute.REVIEW_STATUS,
                                review = it.review.copy(reviewStatus = "error", busy = false, error = null),
                            )
                        }
                    }
                    "complete" -> resolveServerRoute()
                    "restricted" -> _uiState.update { it.copy(route = AdmissionRoute.RESTRICTED) }
                    else -> _uiState.update {
                        it.copy(
                            route = AdmissionRoute.REVIEW_STATUS,
                            review = it.review.copy(reviewStatus = "error", busy = false, error = null),
                        )
                    }
                }
            }
        }
    }

    /**
     * Male entry needs matchEnabled and chatEnabled; female entry needs presenceEnabled and
     * chatEnabled. For example, matchEnabled true and chatEnabled false gives active false, so the
     * review screen shows status "error". The capabilities are stored in both places whatever the
     * outcome.
     */
    private suspend fun activateBoundary(target: AdmissionRoute) {
        when (val result = repository.capabilities()) {
            is ApiResult.Failure -> handleAuthenticatedFailure(result)
            is ApiResult.Success -> {
                val active = when (target) {
                    AdmissionRoute.MALE_ENTRY_BOUNDARY -> result.data.matchEnabled && result.data.chatEnabled
                    AdmissionRoute.FEMALE_ENTRY_BOUNDARY -> result.data.presenceEnabled && result.data.chatEnabled
                    else -> false
                }
                _uiState.update {
                    it.copy(
                        route = if (active) target else AdmissionRoute.REVIEW_STATUS,
                        authorizedCapabilities = result.data,
                        review = it.review.copy(
                            busy = false,
                            reviewStatus = if (active) it.review.reviewStatus else "error",
                            capabilities = result.data,
                            error = null,
                        ),
                    )
                }
            }
        }
    }

    private fun confirmRole() {
        // Without a selected role this is a no-op, even when reached through the Retry action.
        val role = _uiState.value.role.selectedRole ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(role = it.role.copy(busy = true, showConfirmation = false, error = null)) }
            when (val result = repository.confirmRole(role)) {
                is ApiResult.Failure -> {
                    if (!routeSessionFailureIfNeeded(result)) {
                        _uiState.update {
                            it.copy(role = it.role.copy(busy = false, error = GlobalErrorPresenter.present(result)))
                        }
                    }
                }
                is ApiResult.Success -> {
                    // The server's confirmed role replaces the local one and is locked, so later
                    // onboarding updates show it as fixed.
                    _uiState.update { it.copy(role = it.role.copy(busy = false, selectedRole = result.data.role, roleLocked = true)) }
                    val draft = _uiState.value.profile.draft
                    // A draft that already has a preset and a numeric birth year is submitted at
                    // once. For example, "1995" parses and submits, while "" gives null and asks
                    // the server for the next step instead.
                    if (draft.identityPresetId.isNotBlank() && draft.birthYear.toIntOrNull() != null) {
                        submitProfile()
                    } else {
                        resolveOnboardingRoute()
                    }
                }
            }
        }
    }

    /**
     * With no argument and a preset already set, this does nothing. Passing rejectedPresetId asks
     * the server for a different preset. Success replaces preset id, avatar key and nickname, and
     * clears any uploaded avatar and preview. So a reroll always discards a custom avatar and a
     * typed nickname.
     */
    private suspend fun ensureProfileIdentity(rejectedPresetId: String? = null) {
        val draft = _uiState.value.profile.draft
        if (rejectedPresetId == null && draft.identityPresetId.isNotBlank()) {
            return
        }
        _uiState.update { it.copy(profile = it.profile.copy(identityLoading = true, error = null)) }
        when (val result = repository.profileIdentity(rejectedPresetId)) {
            is ApiResult.Failure -> {
                // A session failure has already routed to login here; only other failures leave
                // the error on the profile screen.
                if (!routeSessionFailureIfNeeded(result)) {
                    _uiState.update {
                        it.copy(profile = it.profile.copy(identityLoading = false, error = GlobalErrorPresenter.present(result)))
                    }
                }
            }
            is ApiResult.Success -> {
                _uiState.update {
                    it.copy(
                        profile = it.profile.copy(
                            identityLoading = false,
                            avatarPreviewJpeg = null,
                            avatarUploading = false,
                            avatarUploadNeedsRetry = false,
                            busy = false,
                            draft = it.profile.draft.copy(
                                identityPresetId = result.data.presetId,
                                identityAvatarKey = result.data.avatarKey,
                                nickname = result.data.nickname,
                                avatarFileId = "",
                            ),
                            error = null,
                        ),
                    )
                }
            }
        }
    }

    private fun rerollProfileIdentity() {
        // A blank preset becomes null, which makes ensureProfileIdentity act as a first fetch
        // rather than a reroll.
        val current = _uiState.value.profile.draft.identityPresetId.ifBlank { null }
        viewModelScope.launch { ensureProfileIdentity(rejectedPresetId = current) }
    }

    /**
     * The preview is stored and the file id cleared before the call, so a submission made during
     * the upload sends no avatar. A failure keeps the preview and sets avatarUploadNeedsRetry for
     * the Retry action. Success stores the server's file id and storage mode.
     */
    private fun uploadProfileAvatar(jpegBytes: ByteArray) {
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    profile = it.profile.copy(
                        avatarPreviewJpeg = jpegBytes,
                        avatarUploading = true,
                        avatarUploadNeedsRetry = false,
                        draft = it.profile.draft.copy(avatarFileId = ""),
                        error = null,
                    ),
                )
            }
            when (val result = repository.uploadProfileAvatar(jpegBytes)) {
                is ApiResult.Failure -> {
                    if (!routeSessionFailureIfNeeded(result)) {
                        _uiState.update {
                            it.copy(
                                profile = it.profile.copy(
                                    avatarUploading = false,
                                    avatarUploadNeedsRetry = true,
                                    busy = false,
                                    error = GlobalErrorPresenter.present(result),
                                ),
                            )
                        }
                    }
                }
                is ApiResult.Success -> {
                    _uiState.update {
                        it.copy(
                            profile = it.profile.copy(
                                avatarUploading = false,
                                avatarUploadNeedsRetry = false,
                                storageMode = result.data.storageMode,
                                draft = it.profile.draft.copy(avatarFileId = result.data.avatarFileId),
                                error = null,
                            ),
                        )
                    }
                }
            }
        }
    }

    /**
     * Runs only with a numeric birth year and a non-blank preset; otherwise it returns silently.
     * It submits the profile, then requests review of the new version, and the review result picks
     * the next screen. The draft is captured before launch, so edits made during the calls are not
     * sent.
     */
    private fun submitProfile() {
        val draft = _uiState.value.profile.draft
        val birthYear = draft.birthYear.toIntOrNull() ?: return
        val presetId = draft.identityPresetId.ifBlank { null } ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(profile = it.profile.copy(busy = true, error = null)) }
            when (
                val submit = repository.submitProfile(
                    SubmitProfileBody(
                        birthYear = birthYear,
                        presetId = presetId,
                        nickname = draft.nickname.trim(),
                        avatarFileId = draft.avatarFileId.ifBlank { null },
                    ),
                )
            ) {
                is ApiResult.Failure -> {
                    // Non-session failures go to the review screen with a brand-new error state,
                    // which discards earlier rejected fields and reason.
                    if (!routeSessionFailureIfNeeded(submit)) {
                        _uiState.update {
                            it.copy(
                                profile = it.profile.copy(busy = false, error = null),
                                route = AdmissionRoute.REVIEW_STATUS,
                                review = ReviewStatusUiState(reviewStatus = "error", error = GlobalErrorPresenter.present(submit)),
                            )
                        }
                    }
                }
                is ApiResult.Success -> {
                    _uiState.update { it.copy(profile = it.profile.copy(storageMode = submit.data.storageMode)) }
                    when (
                        val review = repository.reviewProfile(
                            ReviewProfileBody(
                                profileVersion = submit.data.profileVersion,
                                textFields = "nickname=${draft.nickname}",
                                avatarFileId = draft.avatarFileId.ifBlank { presetId },
                            ),
                        )
                    ) {
                        is ApiResult.Failure -> {
                            if (!routeSessionFailureIfNeeded(review)) {
                                _uiState.update {
                                    it.copy(
                                        route = AdmissionRoute.REVIEW_STATUS,
                                        profile = it.profile.copy(busy = false, error = null),
                                        review = ReviewStatusUiState(reviewStatus = "error", error = GlobalErrorPresenter.present(review)),
                                    )
                                }
                            }
                        }
                        is ApiResult.Success -> {
                            // Approved goes on to route resolution, rejected shows the server's
                            // fields and reason, and any other status shows the error state.
                            when (review.data.reviewStatus) {
                                "approved" -> {
                                    _uiState.update { it.copy(profile = it.profile.copy(busy = false)) }
                                    resolveServerRoute()
                                }
                                "rejected" -> _uiState.update {
                                    it.copy(
                                        profile = it.profile.copy(busy = false),
                                        route = AdmissionRoute.REVIEW_STATUS,
                                        review = ReviewStatusUiState(
                                            reviewStatus = "rejected",
                                            rejectedFields = review.data.rejectedFields,
                                            reviewReason = review.data.reviewReason,
                                        ),
                                    )
                                }
                                else -> _uiState.update {
                                    it.copy(
                                        profile = it.profile.copy(busy = false),
                                        route = AdmissionRoute.REVIEW_STATUS,
                                        review = ReviewStatusUiState(reviewStatus = "error"),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Re-polls onboarding from the review screen. The branch order matters: a rejected status wins
     * over nextStep, approved or complete resolve the route, a profile step re-runs onboarding
     * routing, and anything else returns to profile editing with a preset ensured.
     */
    private fun refreshReviewStatus() {
        viewModelScope.launch {
            _uiState.update { it.copy(review = it.review.copy(busy = true, error = null)) }
            when (val result = repository.onboardingStatus()) {
                is ApiResult.Failure -> {
                    if (!routeSessionFailureIfNeeded(result)) {
                        _uiState.update {
                            it.copy(
                                route = AdmissionRoute.REVIEW_STATUS,
                                review = it.review.copy(busy = false, reviewStatus = "error", error = GlobalErrorPresenter.present(result)),
                            )
                        }
                    }
                }
                is ApiResult.Success -> {
                    when {
                        result.data.profileStatus == "rejected" -> _uiState.update {
                            it.copy(
                                route = AdmissionRoute.REVIEW_STATUS,
                                review = it.review.copy(
                                    busy = false,
                                    reviewStatus = "rejected",
                                    rejectedFields = it.review.rejectedFields.ifEmpty { listOf("profile") },
                                    reviewReason = it.review.reviewReason ?: "PROFILE_REJECTED",
                                    error = null,
                                ),
                            )
                        }
                        result.data.profileStatus == "approved" || result.data.nextStep == "complete" -> {
                            _uiState.update { it.copy(review = it.review.copy(busy = false, error = null)) }
                            resolveServerRoute()
                        }
                        result.data.nextStep == "profile" -> {
                            _uiState.update {
                                it.copy(review = it.review.copy(busy = false, error = null))
                            }
                            resolveOnboardingRoute()
                        }
                        else -> _uiState.update {
                            it.copy(
                                route = AdmissionRoute.PROFILE_EDIT,
                                profile = it.profile.copy(error = null),
                                review = it.review.copy(busy = false, error = null),
                            )
                        }.also {
                            // This runs after the route switch. It fetches a preset only if the
                            // draft still lacks one.
                            ensureProfileIdentity()
                        }
                    }
                }
            }
        }
    }

    private fun requestRevision() {
        val review = _uiState.value.review
        // The defaults match the ones used for a rejected status elsewhere, so the server always
        // gets at least one field and a reason.
        val fields = review.rejectedFields.ifEmpty { listOf("profile") }
        val reason = review.reviewReason ?: "PROFILE_REJECTED"
        // The current preset is captured before the call and later passed as rejected, so revising
        // always brings a new identity preset.
        val current = _uiState.value.profile.draft.identityPresetId.ifBlank { null }
        viewModelScope.launch {
            _uiState.update { it.copy(review = it.review.copy(busy = true, error = null)) }
            when (val result = repository.profileRevision(fields = fields, reason = reason)) {
                is ApiResult.Failure -> {
                    if (!routeSessionFailureIfNeeded(result)) {
                        _uiState.update {
                            it.copy(review = it.review.copy(busy = false, error = GlobalErrorPresenter.present(result)))
                        }
                    }
                }
                is ApiResult.Success -> {
                    _uiState.update {
                        it.copy(
                            route = AdmissionRoute.PROFILE_EDIT,
                            review = it.review.copy(busy = false),
                            profile = it.profile.copy(draft = result.data.toDraft()),
                        )
                    }
                    ensureProfileIdentity(rejectedPresetId = current)
                }
            }
        }
    }

    /**
     * Used by the route resolvers, which have no screen of their own to show errors. Non-session
     * errors go to the review screen with status "error". Session errors clear everything and show
     * login with the message.
     */
    private suspend fun handleAuthenticatedFailure(failure: ApiResult.Failure) {
        if (failure.errorCode !in SESSION_ERRORS) {
            val error = GlobalErrorPresenter.present(failure)
            _uiState.update {
                it.copy(
                    route = AdmissionRoute.REVIEW_STATUS,
                    review = it.review.copy(busy = false, reviewStatus = "error", error = error),
                )
            }
            return
        }
        clearSessionAndPendingAttribution()
        val error = GlobalErrorPresenter.present(failure)
        _uiState.update {
            it.copy(
                route = AdmissionRoute.LOGIN,
                login = it.login.copy(error = error),
            )
        }
    }

    /**
     * Returns true when the failure was a session error and has been handled by clearing the
     * session and routing to login. Callers show their own error only on false. Busy flags on
     * every section are reset, so no spinner survives the jump to login.
     */
    private suspend fun routeSessionFailureIfNeeded(failure: ApiResult.Failure): Boolean {
        if (failure.errorCode !in SESSION_ERRORS) {
            return false
        }
        clearSessionAndPendingAttribution()
        val error = GlobalErrorPresenter.present(failure)
        _uiState.update {
            it.copy(
                route = AdmissionRoute.LOGIN,
                role = it.role.copy(busy = false),
                profile = it.profile.copy(busy = false, identityLoading = false, avatarUploading = false),
                login = it.login.copy(busy = false, error = error),
                review = it.review.copy(busy = false),
            )
        }
        return true
    }

    /**
     * The transform runs inside update on the latest draft, so quick successive edits are not lost
     * to a stale copy.
     */
    private fun updateDraft(transform: (ProfileDraft) -> ProfileDraft) {
        _uiState.update { it.copy(profile = it.profile.copy(draft = transform(it.profile.draft))) }
    }

    /**
     * Missing keys become "". Values are stringified and a trailing ".0" is stripped, so a birth
     * year arriving as 1995.0 becomes "1995". Avatar and identity fields come from the current
     * local draft, not from the server.
     */
    private fun ProfileRevisionData.toDraft(): ProfileDraft {
        fun value(key: String): String = editableProfile[key]?.toString()?.removeSuffix(".0") ?: ""
        return ProfileDraft(
            nickname = value("nickname"),
            birthYear = value("birth_year"),
            cityCode = value("city_code"),
            bio = value("bio"),
            avatarFileId = _uiState.value.profile.draft.avatarFileId,
            identityPresetId = _uiState.value.profile.draft.identityPresetId,
            identityAvatarKey = _uiState.value.profile.draft.identityAvatarKey,
        )
    }

    private companion object {
        /**
         * Error codes treated as a lost session. persistPendingAgreement,
         * handleAuthenticatedFailure and routeSessionFailureIfNeeded clear tokens and attribution
         * and route to login when a failure carries one of these.
         */
        val SESSION_ERRORS = setOf(
            "AUTHENTICATION_REQUIRED",
            "INVALID_TOKEN",
            "SESSION_EXPIRED",
            "SESSION_REVOKED",
            "TOKEN_DEVICE_MISMATCH",
        )
    }
}
