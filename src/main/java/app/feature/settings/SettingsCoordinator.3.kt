package app.feature.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.core.network.AdmissionRepository
import app.core.network.ApiResult
import app.feature.safety.SafetyActionScreenAction
import app.feature.support.BillingSupportUiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds settings, profile-edit, safety-action and billing-support state in one flow. Each action
 * replaces its slice through update.
 */
class SettingsCoordinator(application: Application) : AndroidViewModel(application) {
    private val mutableState = MutableStateFlow(SettingsCoordinatorUiState())
    private val profileRepository = AdmissionRepository(application, BuildConfig.API_BASE_URL)

    fun onSafetyAction(action: SafetyActionScreenAction) {
        when (action) {
            is SafetyActionScreenAction.SelectType -> mutableState.update { it.copy(safety = it.safety.copy(selectedActionType = action.value, validationError = null, error = null)) }
            is SafetyActionScreenAction.ReasonChanged -> mutableState.update { it.copy(safety = it.safety.copy(reason = action.value)) }
            is SafetyActionScreenAction.DescriptionChanged -> mutableState.update { it.copy(safety = it.safety.copy(description = action.value)) }
            is SafetyActionScreenAction.EvidenceChanged -> mutableState.update { it.copy(safety = it.safety.copy(evidencePath = action.value)) }
            is SafetyActionScreenAction.ConfirmationChanged -> mutableState.update { it.copy(safety = it.safety.copy(confirmationText = action.value)) }
            SafetyActionScreenAction.Submit -> submitSafetyAction()
            SafetyActionScreenAction.Back -> close()
        }
    }

    fun onSupportAction(action: app.feature.support.BillingSupportScreenAction) {
        when (action) {
            is app.feature.support.BillingSupportScreenAction.OpenIssueType -> mutableState.update {
                // Opening an issue type starts from a fresh support state, discarding any topic,
                // items, tickets and drafts from an earlier visit.
                it.copy(support = BillingSupportUiState(stage = "issues", issueType = action.value))
            }
            is app.feature.support.BillingSupportScreenAction.SelectTopic -> {
                // Topic and stage are stored before loadSupportItems is called, with reset
                // requested for the new topic.
                mutableState.update { it.copy(support = it.support.copy(stage = "records", selectedTopic = action.value, error = null)) }
                loadSupportItems(reset = true)
            }
            is app.feature.support.BillingSupportScreenAction.SelectItem -> {
                // An id no longer among the loaded items is ignored, and the stage stays as it is.
                val item = mutableState.value.support.items.firstOrNull { it.referenceId == action.referenceId } ?: return
                mutableState.update {
                    it.copy(support = it.support.copy(
                        stage = if (item.activeTicketId == null) "diagnosis" else "existing_ticket",
                        selectedItem = item,
                        selectedTicketDetail = null,
                        description = "",
                        replyContent = "",
                        error = null,
                    ))
                }
            }
            app.feature.support.BillingSupportScreenAction.NeedFurtherHelp -> mutableState.update {
                it.copy(support = it.support.copy(stage = "form", description = "", error = null))
            }
            is app.feature.support.BillingSupportScreenAction.DescriptionChanged -> mutableState.update {
                it.copy(support = it.support.copy(description = action.value))
            }
            app.feature.support.BillingSupportScreenAction.Submit -> createTicket()
            app.feature.support.BillingSupportScreenAction.OpenTickets -> loadSupportTickets(reset = true, openScreen = true)
            is app.feature.support.BillingSupportScreenAction.SelectTicket -> {
                // A ticket id missing from the loaded list is likewise a no-op.
                val ticket = mutableState.value.support.tickets.firstOrNull { it.ticketId == action.ticketId } ?: return
                mutableState.update {
                    // Selecting a ticket clears selectedItem and the reply draft, so this path
                    // never leaves an item and a ticket detail selected together.
                    it.copy(support = it.support.copy(stage = "ticket_detail", selectedItem = null, selectedTicketDetail = ticket, replyContent = "", error = null))
                }
            }
            // Without a selected ticket the supplement stage is never entered.
            app.feature.support.BillingSupportScreenAction.OpenSupplement -> if (selectedSupportTicketId() != null) {
                mutableState.update { it.copy(support = it.support.copy(stage = "supplement", replyContent = "", error = null)) }
            }
            is app.feature.support.BillingSupportScreenAction.SupplementChanged -> mutableState.update {
                it.copy(support = it.support.copy(replyContent = action.value))
            }
            app.feature.support.BillingSupportScreenAction.SubmitSupplement -> submitBillingSupplement()
            app.feature.support.BillingSupportScreenAction.Retry -> retrySupportPage()
            app.feature.support.BillingSupportScreenAction.Back -> backFromSupport()
        }
    }

    /**
     * Loads the current profile, plus the avatar bytes for uploaded avatars, into settings. When
     * forEdit is true it also builds a fresh edit state.
     */
    private suspend fun loadCurrentProfile(forEdit: Boolean) {
        when (val profile = profileRepository.currentProfile()) {
            is ApiResult.Failure -> {
                // A session failure ends the session and returns without clearing saving or
                // creatingCredential here.
                if (isSessionFailure(profile)) {
                    expireSession()
                    return
                }
                mutableState.update {
                    // Edit loads report into profileEdit and clear saving. Other loads report into
                    // settings and clear creatingCredential.
                    if (forEdit) {
                        it.copy(profileEdit = it.profileEdit.copy(saving = false, error = present(profile)))
                    } else {
                        it.copy(settings = it.settings.copy(creatingCredential = false, error = present(profile)))
                    }
                }
                return
            }
            is ApiResult.Success -> {
                // Only uploaded avatars need a separate download.
                val avatarBytes = if (profile.data.avatarType != "uploaded") {
                    null
                } else {
                    // An avatar download failure aborts the whole load. None of the profile fields
                    // already fetched are applied, and the error is reported where a profile
                    // failure would be.
                    when (val avatar = profileRepository.currentProfileAvatar()) {
                        is ApiResult.Failure -> {
                            if (isSessionFailure(avatar)) {
                                expireSession()
                                return
                            }
                            mutableState.update {
                                if (forEdit) {
                                    it.copy(profileEdit = it.profileEdit.copy(saving = false, error = present(avatar)))
                                } else {
                                    it.copy(settings = it.settings.copy(creatingCredential = false, error = present(avatar)))
                                }
                            }
                            return
                        }
                        is ApiResult.Success -> avatar.data
                    }
                }
                // Settings are refreshed in both modes and profileLoaded becomes true. avatarBytes
                // stays null unless the avatar type is "uploaded".
                mutableState.update { current ->
                    val loadedSettings = current.settings.copy(
                        role = profile.data.role,
                        nickname = profile.data.nickname,
                        bio = profile.data.bio,
                        birthYear = profile.data.birthYear,
                        avatarType = profile.data.avatarType,
                        avatarKey = profile.data.avatarKey,
                        avatarBytes = avatarBytes,
                        profileVersion = profile.data.profileVersion,
                        profileLoaded = true,
                    )
                    // Edit mode rebuilds the whole edit state from the server copy, so unsaved
                    // edits and any pending selectedAvatarBytes are dropped. The non-edit path
                    // leaves profileEdit untouched.
                    if (forEdit) {
                        current.copy(
                            settings = loadedSettings,
                            profileEdit = ProfileSettingsEditUiState(
                                nickname = profile.data.nickname,
                                bio = profile.data.bio,
                                gender = profile.data.role,
                                birthYear = profile.data.birthYear,
                                avatarType = profile.data.avatarType,
                                avatarKey = profile.data.avatarKey,
                                avatarBytes = avatarBytes,
                                selectedAvatarBytes = null,
                                profileVersion = profile.data.profileVersion,
                                saving = false,
                                error = null,
                                saved = null,
                            ),
                        )
                    } else {
                        current.copy(
                            settings = loadedSettings,
                        )
                    }
                }
            }
        }
    }

}
