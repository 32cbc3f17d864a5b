package app.feature.auth

import app.TestHost
import app.TestHost.backend
import app.TestHost.until
import app.feature.profile.ProfileEditScreenAction
import app.feature.profile.ReviewStatusScreenAction
import stubs.backend.approve
import stubs.backend.reject
import stubs.backend.restrict
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdmissionViewModelTest {
    private val app by lazy { TestHost.boot() }

    /**
     * The host boots lazily and this hook forces it before each test, so every test starts with
     * cleared stores.
     */
    @Before fun boot() { app }

    private fun AdmissionViewModel.route() = uiState.value.route

    private fun signIn(vm: AdmissionViewModel, mobile: String) {
        // This first waits for the login route, since a new view model starts by checking for a
        // stored session. It then enters the number, waits for the SMS request id, types the
        // backend's last code for that number and ticks both confirmations. Only the login action
        // is sent here, and callers wait for the route that follows.
        until("login", { vm.uiState.value }) { vm.route() == AdmissionRoute.LOGIN }
        vm.onLoginAction(LoginScreenAction.MobileChanged(mobile))
        vm.onLoginAction(LoginScreenAction.SendCode)
        until("sms request", { vm.uiState.value }) { vm.uiState.value.login.smsRequestId != null }
        vm.onLoginAction(LoginScreenAction.CodeChanged(backend.lastSmsCode(mobile)!!))
        vm.onLoginAction(LoginScreenAction.SetAdultConfirmed(true))
        vm.onLoginAction(LoginScreenAction.SetAgreementAccepted(true))
        vm.onLoginAction(LoginScreenAction.Login)
    }

    @Test
    fun firstRunReachesTheHomeBoundaryOnceTheModeratorApproves() {
        val mobile = TestHost.newMobile()
        val vm = AdmissionViewModel(app)
        signIn(vm, mobile)
        // Role selection counts as ready only once the profile draft holds an identity preset.
        until("role selection", { vm.uiState.value }) { vm.route() == AdmissionRoute.ROLE_SELECTION && vm.uiState.value.profile.draft.identityPresetId.isNotBlank() }

        vm.onRoleAction(RoleSelectionScreenAction.Select("female"))
        vm.onRoleAction(RoleSelectionScreenAction.Confirm)
        until("profile edit", { vm.uiState.value }) { vm.route() == AdmissionRoute.PROFILE_EDIT }
        // Confirming locks the chosen role.
        assertEquals(true, vm.uiState.value.role.roleLocked)

        vm.onProfileAction(ProfileEditScreenAction.BirthYearChanged("1995"))
        vm.onProfileAction(ProfileEditScreenAction.Submit)
        // Submission is done once the review status route shows and the profile is no longer busy.
        until("review", { vm.uiState.value }) { vm.route() == AdmissionRoute.REVIEW_STATUS && !vm.uiState.value.profile.busy }

        backend.approve(mobile)
        // The moderator's approval reaches the view model only through a refresh.
        vm.onReviewAction(ReviewStatusScreenAction.Refresh)
        until("female home", { vm.uiState.value }) { vm.route() == AdmissionRoute.FEMALE_ENTRY_BOUNDARY }
        // The approved woman's capabilities include presence.
        assertEquals(true, vm.uiState.value.authorizedCapabilities?.presenceEnabled)

        // A relaunch with the stored session goes straight home.
        val relaunched = AdmissionViewModel(app)
        until("restored home", { vm.uiState.value }) { relaunched.route() == AdmissionRoute.FEMALE_ENTRY_BOUNDARY }
    }

    @Test
    fun aRejectedProfileIsRevisedAndARestrictedAccountIsStopped() {
        val mobile = TestHost.newMobile()
        val vm = AdmissionViewModel(app)
        signIn(vm, mobile)
        until("role selection", { vm.uiState.value }) { vm.route() == AdmissionRoute.ROLE_SELECTION && vm.uiState.value.profile.draft.identityPresetId.isNotBlank() }
        vm.onRoleAction(RoleSelectionScreenAction.Select("male"))
        vm.onRoleAction(RoleSelectionScreenAction.Confirm)
        until("profile edit", { vm.uiState.value }) { vm.route() == AdmissionRoute.PROFILE_EDIT }
        // A reroll draws a different preset; an uploaded avatar replaces the preset's.
        val firstPreset = vm.uiState.value.profile.draft.identityPresetId
        vm.onProfileAction(ProfileEditScreenAction.RerollIdentity)
        // The reroll is done only when the new preset is non-blank and differs from the first one.
        until("reroll", { vm.uiState.value }) { vm.uiState.value.profile.draft.identityPresetId.let { it.isNotBlank() && it != firstPreset } }
        // An upload of 1,024 bytes, each set to 7, is used as the avatar, and it counts as
        // uploaded once the draft holds a file id.
        vm.onProfileAction(ProfileEditScreenAction.AvatarSelected(ByteArray(1024) { 7 }))
        until("avatar", { vm.uiState.value }) { vm.uiState.value.profile.draft.avatarFileId.isNotBlank() }
        vm.onProfileAction(ProfileEditScreenAction.BirthYearChanged("1990"))
        vm.onProfileAction(ProfileEditScreenAction.Submit)
        until("review", { vm.uiState.value }) { vm.route() == AdmissionRoute.REVIEW_STATUS && !vm.uiState.value.profile.busy }
        // The submitted profile carries the uploaded file id through to the backend user.
        assertEquals(vm.uiState.value.profile.draft.avatarFileId, backend.user(mobile)!!.avatarFileId)

        // The nickname field is rejected with a reason code.
        backend.reject(mobile, listOf("nickname"), "NICKNAME_NOT_ALLOWED")
        vm.onReviewAction(ReviewStatusScreenAction.Refresh)
        until("rejected", { vm.uiState.value }) { vm.uiState.value.review.reviewStatus == "rejected" }
        vm.onReviewAction(ReviewStatusScreenAction.Revise)
        until("revision", { vm.uiState.value }) { vm.route() == AdmissionRoute.PROFILE_EDIT }
        // Revising returns to the submitted draft, so the birth year entered earlier is still
        // there.
        assertEquals("1990", vm.uiState.value.profile.draft.birthYear)

        // The restriction is only checked through a fresh view model, which lands on the
        // restricted route and shows the backend's reason.
        backend.restrict(mobile, "违反社区规范")
        AdmissionViewModel(app).let { relaunched ->
            until("restricted", { relaunched.uiState.value }) { relaunched.route() == AdmissionRoute.RESTRICTED }
            assertEquals("违反社区规范", relaunched.uiState.value.restrictionReason)
        }
    }
}
