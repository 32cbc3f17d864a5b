/*
 * Drives a group of account screens through one view model: the settings home, profile edit,
 * display photos, blocked users, wallet, ledger, safety actions and billing support. Open methods
 * and the on*Action handlers change `route` and start coroutines in viewModelScope. Each coroutine
 * calls a repository and folds the ApiResult into its own slice of SettingsCoordinatorUiState with
 * mutableState.update. Failures go through per-slice helpers: session error codes call
 * expireSession, which hides the coordinator and sets sessionExpired, and every other failure is
 * turned into a PresentedError on that slice. Every open method first passes through withSession,
 * so stored tokens are needed before any request is made.
 */
package app.feature.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.core.network.AdmissionRepository
import app.core.network.ApiClient
import app.core.network.ApiResult
import app.core.network.RechargePackagesData
import app.core.network.SecureTokenStore
import app.core.network.UpdateCurrentProfileBody
import app.core.network.WalletData
import app.core.network.WalletSafetyRepository
import app.core.ui.GlobalErrorPresenter
import app.core.ui.PresentedError
import app.feature.safety.SafetyActionScreenAction
import app.feature.safety.SafetyActionUiState
import app.feature.support.BillingSupportUiState
import app.feature.wallet.LedgerFilter
import app.feature.wallet.LedgerScreenAction
import app.feature.wallet.WalletScreenAction
import app.feature.wallet.WalletUiState
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Screens read uiState and send actions back through the public handlers. Any change to a slice
 * has to go through mutableState so that every screen sees the same snapshot.
 */
class SettingsCoordinator(application: Application) : AndroidViewModel(application) {
    /**
     * One store is shared by both repositories below. withSession, requestDeletion and
     * cancelDeletion also read it directly, and logout clears it after the server has revoked the
     * sessions.
     */
    private val tokenStore = SecureTokenStore(application.applicationContext)

    /**
     * Serves the wallet, payments, ledger, safety actions, support tickets, blocked users, account
     * deletion and session revocation.
     */
    private val repository = WalletSafetyRepository.create(application.applicationContext, tokenStore)

    /**
     * Handles only the current profile, its avatar and the user's own display photos. It is built
     * on an ApiClient that uses the same token store.
     */
    private val profileRepository = AdmissionRepository(ApiClient.create(application.applicationContext, tokenStore))

    /**
     * Every change goes through update, which may run its lambda more than once when writes race.
     * For that reason the lambdas in this class only copy state and never start requests.
     */
    internal val mutableState = MutableStateFlow(SettingsCoordinatorUiState())

    /**
     * Read-only view of mutableState for the screens.
     */
    val uiState: StateFlow<SettingsCoordinatorUiState> = mutableState.asStateFlow()

    /**
     * The agreement version is read first and the settings slice is marked busy. The profile then
     * loads inside this coroutine, and the deletion status is loaded in a separate coroutine.
     * Display photos are counted only for the female role.
     */
    fun openSettings(role: String): Job = withSession {
        // Read from local storage, not from the server. It is stored in the settings slice next to
        // the role.
        val agreementVersion = tokenStore.acceptedAgreementVersion()
        mutableState.update {
            it.copy(
                active = true,
                route = SettingsRoute.SETTINGS,
                settings = it.settings.copy(
                    role = role,
                    acceptedAgreementVersion = agreementVersion,
                    busy = true,
                    error = null,
                ),
                sessionExpired = false,
            )
        }
        // A suspend call, so the profile is finished before the next lines run. With forEdit
        // false, any result goes to the settings slice.
        loadCurrentProfile(forEdit = false)
        // Starts its own coroutine and is not awaited. The deletion state can therefore arrive
        // before or after the photo counts.
        loadCurrentDeletion()
        // The role is read again after the profile load, which has replaced it with the server's
        // value. If the caller passes "male" but the server returns "female", the photos still
        // load. openScreen is false, so a failure that is not a session failure leaves the photos
        // slice untouched.
        if (mutableState.value.settings.role == "female") loadProfilePhotos(openScreen = false)
    }

    /**
     * The edit form is always rebuilt from the server by loadCurrentProfile(forEdit = true). Any
     * unsaved nickname, bio or pending avatar is discarded, both here and on Retry.
     */
    fun openProfileEdit(): Job = withSession {
        mutableState.update {
            it.copy(
                active = true,
                route = SettingsRoute.PROFILE_EDIT,
                profileEdit = it.profileEdit.copy(busy = true, error = null, feedback = null),
                sessionExpired = false,
            )
        }
        loadCurrentProfile(forEdit = true)
    }

    /**
     * The role check reads settings.role, which is set by openSettings or by a profile load.
     * Before either has run, the screen does not open.
     */
    fun openProfilePhotos(): Job = withSession {
        // Display photos are only managed for female profiles.
        if (mutableState.value.settings.role != "female") return@withSession
        mutableState.update {
            it.copy(
                active = true,
                route = SettingsRoute.PROFILE_PHOTOS,
                profilePhotos = it.profilePhotos.copy(busy = true, error = null, feedback = null),
                sessionExpired = false,
            )
        }
        // openScreen true lets load failures show on the photos screen instead of being ignored.
        loadProfilePhotos(openScreen = true)
    }

    fun openBlockedUsers(): Job = withSession {
        mutableState.update {
            it.copy(
                active = true,
                route = SettingsRoute.BLOCKED_USERS,
                blockedUsers = it.blockedUsers.copy(busy = true, error = null, feedback = null),
                sessionExpired = false,
            )
        }
        // reset true drops the cursor and starts again from the first page.
        loadBlockedUsers(reset = true)
    }

    /**
     * Only sets active to false. route and all slices are kept until the next open call changes
     * them.
     */
    fun closeSettings() = close()

    /**
     * Reloads only the settings view of the profile. The profileEdit slice is not touched.
     */
    private fun refreshProfile(): Job = withSession {
        mutableState.update {
            it.copy(
                settings = it.settings.copy(busy = true, error = null),
            )
        }
        loadCurrentProfile(forEdit = false)
    }

    /**
     * returnRoute SETTINGS is what support's Back falls back to. It also makes the ledger's Back
     * hide the coordinator instead of returning to the wallet.
     */
    fun openWallet(): Job = withSession {
        mutableState.update {
            it.copy(
                active = true,
                route = SettingsRoute.WALLET,
                returnRoute = SettingsRoute.SETTINGS,
                sessionExpired = false,
            )
        }
        // Starts its own coroutine, so this session job ends before the wallet data arrives.
        loadWallet()
    }

    /**
     * Setting returnRoute to SETTINGS means LedgerScreenAction.Back closes the coordinator rather
     * than going to the wallet.
     */
    fun openLedger(): Job = withSession {
        mutableState.update {
            it.copy(
                active = true,
                route = SettingsRoute.LEDGER,
                returnRoute = SettingsRoute.SETTINGS,
                sessionExpired = false,
            )
        }
        // Keeps the filter that is currently selected and only resets the items and the cursor.
        loadLedger(reset = true)
    }

    /**
     * Overload for callers that have no display name. It passes the same fixed fallback name that
     * the main overload uses for blank names.
     */
    fun openSafety(
        targetUserId: Long,
        conversationId: Long?,
        evidenceMessageIds: List<Long>,
        callSessionId: Long? = null,
    ): Job = openSafety(targetUserId, "对方", conversationId, evidenceMessageIds, callSessionId)

    /**
     * Replaces the whole safety slice with a fresh SafetyActionUiState. The previous action type,
     * reason, description, result and error are all dropped.
     */
    fun openSafety(
        targetUserId: Long,
        targetDisplayName: String,
        conversationId: Long?,
        evidenceMessageIds: List<Long>,
        callSessionId: Long? = null,
    ): Job = withSession {
        // Evidence ids are deduplicated, the first 100 are kept, and they are stored as
        // comma-separated text that the screen can edit. For example, [5, 5, 7] becomes "5,7". The
        // display name is trimmed, and a blank name falls back to the placeholder.
        mutableState.update {
            it.copy(
                active = true,
                route = SettingsRoute.SAFETY,
                safety = SafetyActionUiState(
                    targetUserId = targetUserId,
                    conversationId = conversationId,
                    callSessionId = callSessionId,
                    evidenceMessageIds = evidenceMessageIds.distinct().take(100).joinToString(","),
                    targetDisplayName = targetDisplayName.trim().ifBlank { "对方" },
                ),
                sessionExpired = false,
            )
        }
    }

    /**
     * With both ids null this opens general support.
     */
    fun openSupport(orderId: Long? = null, callId: Long? = null): Job = withSession { openSupportPage(orderId, callId) }

    /**
     * Runs on the caller's thread without a token check. Each branch either updates the wallet
     * slice directly or starts its own coroutine.
     */
    fun onWalletAction(action: WalletScreenAction) {
        when (action) {
            is WalletScreenAction.SelectPackage -> {
                // Only records the chosen id. createPayment reads it later together with
                // packageVersion.
                mutableState.update { state ->
                    state.copy(
                        wallet = state.wallet.copy(
                            selectedPackageId = action.packageId,
                        ),
                    )
                }
            }
            // Does nothing unless both a package id and a package version are present.
            WalletScreenAction.CreatePayment -> createPayment()
            is WalletScreenAction.AlipaySdkResult -> handleAlipaySdkResult(action.resultStatus)
            // Handles the status reported back by the payment SDK.
            WalletScreenAction.RefreshPaymentResult -> refreshPaymentResult()
            // Reloading replaces the whole wallet slice, including any order fields.
            WalletScreenAction.Refresh -> loadWallet()
            WalletScreenAction.OpenLedger -> {
                // returnRoute WALLET is what makes LedgerScreenAction.Back return to this screen.
                // route changes but active is left as it is.
                mutableState.update { state ->
                    state.copy(
                        route = SettingsRoute.LEDGER,
                        returnRoute = SettingsRoute.WALLET,
                    )
                }
                // The ledger filter is kept from its last use.
                loadLedger(reset = true)
            }
            WalletScreenAction.OpenSupport -> {
                // Passes the current orderId. When no order has been created yet it is null, which
                // opens general support.
                openSupport(orderId = mutableState.value.wallet.orderId)
            }
            // Hides the coordinator without changing route.
            WalletScreenAction.Back -> close()
        }
    }

    /**
     * Filter changes, refresh and paging all go through loadLedger. Expansion is handled locally.
     */
    fun onLedgerAction(action: LedgerScreenAction) {
        when (action) {
            is LedgerScreenAction.SelectFilter -> {
                // The filter has to be stored before loadLedger runs, because loadLedger reads the
                // filter from state when it starts. The old items, cursor and expansion are
                // cleared so rows from the previous filter do not stay on screen.
                mutableState.update { state ->
                    state.copy(
                        ledger = state.ledger.copy(
                            filter = action.filter,
                            items = emptyList(),
                            nextCursor = null,
                            error = null,
                            expandedLedgerId = null,
                        ),
                    )
                }
                // Loads the first page for the new filter.
                loadLedger(reset = true)
            }
            // Starts again from the first page with the current filter.
            LedgerScreenAction.Refresh -> loadLedger(reset = true)
            // Continues from the nextCursor saved by the last load and appends to the current
            // list.
            LedgerScreenAction.LoadMore -> loadLedger(reset = false)
            is LedgerScreenAction.ToggleItem -> toggleLedgerItem(action)
            is LedgerScreenAction.OpenSupportForItem -> {
                // Both ids come from the ledger row, so support can open with that order or call
                // already linked.
                openSupport(orderId = action.orderId, callId = action.callId)
            }
            LedgerScreenAction.OpenGeneralSupport -> {
                // With no ids this opens general support.
                openSupport()
            }
            LedgerScreenAction.Back -> {
                // Go back to the wallet when the ledger was opened from it, otherwise hide the coordinator.
                mutableState.update { state ->
                    if (state.returnRoute == SettingsRoute.WALLET) {
                        // Only route changes. The wallet slice still holds its earlier data.
                        state.copy(route = SettingsRoute.WALLET)
                    } else {
                        // Hides the coordinator and leaves route on LEDGER.
                        state.copy(active = false)
                    }
                }
            }
        }
    }

    /**
     * Toggles and deletion-form edits update the settings slice in place. The other actions open a
     * screen or start a request.
     */
    fun onSettingsAction(action: SettingsScreenAction) {
        when (action) {
            SettingsScreenAction.TogglePolicy -> {
                // Flips the flag based on the current value inside update.
                mutableState.update { state -> state.copy(settings = state.settings.copy(policyVisible = !state.settings.policyVisible)) }
            }
            SettingsScreenAction.OpenBlockedUsers -> openBlockedUsers()
            // Terms and privacy have no handling in this coordinator.
            SettingsScreenAction.OpenTerms -> Unit
            SettingsScreenAction.OpenPrivacy -> Unit
            SettingsScreenAction.OpenDeletionFlow -> {
                // Resets canDelete to null and empties blockers, so the flow starts unchecked
                // until CheckDeletionBlockers stores a new answer.
                mutableState.update { state ->
                    state.copy(
                        settings = state.settings.copy(
                            canDelete = null,
                            blockers = emptyList(),
                            deletionFlowVisible = true,
                            error = null,
                        ),
                    )
                }
            }
            SettingsScreenAction.CloseDeletionFlow -> {
                // Hides the flow but keeps the typed reason and any blocker results.
                mutableState.update { state ->
                    state.copy(
                        settings = state.settings.copy(
                            deletionFlowVisible = false,
                            error = null,
                        ),
                    )
                }
            }
            // Always reloads the form from the server.
            SettingsScreenAction.OpenProfileEdit -> openProfileEdit()
            // Does nothing unless the stored role is female.
            SettingsScreenAction.OpenDisplayPhotos -> openProfilePhotos()
            // Reloads the profile without changing route.
            SettingsScreenAction.RefreshProfile -> refreshProfile()
            SettingsScreenAction.OpenWallet -> openWallet()
            SettingsScreenAction.OpenLedger -> openLedger()
            SettingsScreenAction.OpenSupport -> openSupport()
            // Only hides the coordinator. The chat screens themselves are not opened here.
            SettingsScreenAction.OpenConversations -> close()
            // Updates canDelete, the blockers and the resolution actions in the settings slice.
            SettingsScreenAction.CheckDeletionBlockers -> checkDeletionBlockers()
            is SettingsScreenAction.DeletionReasonChanged -> {
                // The raw text is stored. requestDeletion sends null when the text is blank.
                mutableState.update { state ->
                    state.copy(
                        settings = state.settings.copy(
                            deletionReason = action.value,
                        ),
                    )
                }
            }
            // Confirms with the refresh token and then creates the deletion.
            SettingsScreenAction.RequestDeletion -> requestDeletion()
            // Needs an existing deletionRequestId.
            SettingsScreenAction.CancelDeletion -> cancelDeletion()
            // Revokes the server sessions first. Local tokens are cleared only after that
            // succeeds.
            SettingsScreenAction.Logout -> logout()
            // Hides the coordinator without changing route.
            SettingsScreenAction.Back -> close()
        }
    }

    /**
     * Paging, unblocking and navigation for the blocked-users screen.
     */
    fun onBlockedUsersAction(action: BlockedUsersScreenAction) {
        when (action) {
            // Replaces the list with the first page and clears earlier feedback.
            BlockedUsersScreenAction.Refresh -> loadBlockedUsers(reset = true)
            // Stops early when no nextCursor is stored.
            BlockedUsersScreenAction.LoadMore -> loadBlockedUsers(reset = false)
            is BlockedUsersScreenAction.Unblock -> unblockFromList(action.targetUserId)
            BlockedUsersScreenAction.Back -> {
                // Goes back to the settings route. active is left as it is, so the coordinator
                // stays visible.
                mutableState.update { state -> state.copy(route = SettingsRoute.SETTINGS) }
            }
        }
    }

    /**
     * Every field edit clears error and feedback, so messages from a previous save attempt
     * disappear as soon as the user types again.
     */
    fun onProfileEditAction(action: ProfileSettingsEditScreenAction) {
        when (action) {
            is ProfileSettingsEditScreenAction.NicknameChanged -> {
                // The value is stored untrimmed. saveCurrentProfile trims it when checking and
                // sending.
                mutableState.update { state ->
                    state.copy(profileEdit = state.profileEdit.copy(nickname = action.value, error = null, feedback = null))
                }
            }
            is ProfileSettingsEditScreenAction.BioChanged -> {
                mutableState.update { state ->
                    state.copy(profileEdit = state.profileEdit.copy(bio = action.value, error = null, feedback = null))
                }
            }
            is ProfileSettingsEditScreenAction.AvatarSelected -> {
                // The bytes are only kept here. They are uploaded when Save runs, not when they
                // are selected.
                mutableState.update { state ->
                    state.copy(profileEdit = state.profileEdit.copy(pendingAvatarJpeg = action.jpegBytes, error = null, feedback = null))
                }
            }
            is ProfileSettingsEditScreenAction.AvatarFailed -> mutableState.update { state ->
                state.copy(profileEdit = state.profileEdit.copy(feedback = action.message))
            }
            // Checks the fields, uploads any pending avatar and then sends the profile update.
            ProfileSettingsEditScreenAction.Save -> saveCurrentProfile()
            ProfileSettingsEditScreenAction.Cancel -> {
                // Returns to settings but keeps the typed values. The next openProfileEdit
                // replaces them with server data.
                mutableState.update { state ->
                    state.copy(
                        route = SettingsRoute.SETTINGS,
                        profileEdit = state.profileEdit.copy(error = null, feedback = null),
                    )
                }
            }
            // Retry reloads the entire form, which drops any pending changes.
            ProfileSettingsEditScreenAction.Retry -> openProfileEdit()
        }
    }

    /**
     * Each photo change triggers a full reload of the photo list when it succeeds.
     */
    fun onProfilePhotosAction(action: ProfileDisplayPhotosScreenAction) {
        when (action) {
            is ProfileDisplayPhotosScreenAction.AddPhoto -> uploadProfilePhoto(action.jpegBytes)
            is ProfileDisplayPhotosScreenAction.SetCover -> setProfilePhotoCover(action.photoId)
            is ProfileDisplayPhotosScreenAction.Delete -> deleteProfilePhoto(action.photoId)
            // Does nothing unless the stored role is female.
            ProfileDisplayPhotosScreenAction.Retry -> openProfilePhotos()
            ProfileDisplayPhotosScreenAction.Back -> {
                // Returns to the settings route and leaves the photos slice as it is.
                mutableState.update { state -> state.copy(route = SettingsRoute.SETTINGS) }
            }
        }
    }

    /**
     * Field edits update the safety slice. Only SelectType also clears the error.
     */
    fun onSafetyAction(action: SafetyActionScreenAction) {
        when (action) {
            is SafetyActionScreenAction.SelectType -> mutableState.update { it.copy(safety = it.safety.copy(actionType = action.value, error = null)) }
            is SafetyActionScreenAction.ReasonChanged -> mutableState.update { it.copy(safety = it.safety.copy(reasonCode = action.value)) }
            is SafetyActionScreenAction.DescriptionChanged -> mutableState.update { it.copy(safety = it.safety.copy(description = action.value)) }
            is SafetyActionScreenAction.EvidenceChanged -> mutableState.update { it.copy(safety = it.safety.copy(evidenceMessageIds = action.value)) }
            is SafetyActionScreenAction.ConfirmationChanged -> mutableState.update { it.copy(safety = it.safety.copy(confirmationToken = action.value)) }
            // The request depends on actionType: unblock, block, or an action followed by a
            // report.
            SafetyActionScreenAction.Submit -> submitSafetyAction()
            // Hides the coordinator. The safety slice stays until the next openSafety replaces it.
            SafetyActionScreenAction.Back -> close()
        }
    }

    /**
     * Support navigation is driven by the string in support.page. Back moves one page at a time,
     * and a few actions start loads.
     */
    fun onSupportAction(action: app.feature.support.BillingSupportScreenAction) {
        when (action) {
            is app.feature.support.BillingSupportScreenAction.OpenIssueType -> mutableState.update {
                // Builds a brand-new BillingSupportUiState. Items, tickets, cursors and selections
                // from any earlier issue type are discarded.
                it.copy(support = BillingSupportUiState(page = "issues", issueType = action.value))
            }
            is app.feature.support.BillingSupportScreenAction.SelectTopic -> {
                // The page and topic are set before loading, so retrySupportPage will run on
                // "records" if the load fails.
                mutableState.update { it.copy(support = it.support.copy(page = "records", topic = action.value, error = null)) }
                // Loads the first page of billing items for the current issueType.
                loadSupportItems(reset = true)
            }
            is app.feature.support.BillingSupportScreenAction.SelectItem -> {
                // An id that is not in the loaded items is ignored. return exits the whole
                // handler.
                val item = mutableState.value.support.items.firstOrNull { it.referenceId == action.referenceId } ?: return
                // An item with an activeTicketId goes to "existing_ticket". One without an active
                // ticket goes to "diagnosis". Both paths clear the drafts and the selected ticket.
                mutableState.update {
                    it.copy(support = it.support.copy(
                        page = if (item.activeTicketId == null) "diagnosis" else "existing_ticket",
                        selectedItem = item,
                        selectedTicket = null,
                        description = "",
                        supplementContent = "",
                        error = null,
                    ))
                }
            }
            app.feature.support.BillingSupportScreenAction.NeedFurtherHelp -> mutableState.update {
                // Opens the ticket form with an empty description. The selected item is kept for
                // createTicket.
                it.copy(support = it.support.copy(page = "form", description = "", error = null))
            }
            is app.feature.support.BillingSupportScreenAction.DescriptionChanged -> mutableState.update {
                // Stored as typed and sent untrimmed by createTicket.
                it.copy(support = it.support.copy(description = action.value))
            }
            // Needs a selected item. Without one it returns without doing anything.
            app.feature.support.BillingSupportScreenAction.Submit -> createTicket()
            // Switches to the "tickets" page and loads the first page of tickets.
            app.feature.support.BillingSupportScreenAction.OpenTickets -> loadSupportTickets(reset = true, openScreen = true)
            is app.feature.support.BillingSupportScreenAction.SelectTicket -> {
                // A ticketId that is not in the loaded list is ignored.
                val ticket = mutableState.value.support.tickets.firstOrNull { it.ticketId == action.ticketId } ?: return
                mutableState.update {
                    // Clears selectedItem so that selectedSupportTicketId resolves to this ticket.
                    it.copy(support = it.support.copy(page = "ticket_detail", selectedItem = null, selectedTicket = ticket, supplementContent = "", error = null))
                }
            }
            // Without any ticket id from selectedSupportTicketId, the page does not change.
            app.feature.support.BillingSupportScreenAction.OpenSupplement -> if (selectedSupportTicketId() != null) {
                mutableState.update { it.copy(support = it.support.copy(page = "supplement", supplementContent = "", error = null)) }
            }
            is app.feature.support.BillingSupportScreenAction.SupplementChanged -> mutableState.update {
                // Stored as typed. A blank value stops submitBillingSupplement from sending
                // anything.
                it.copy(support = it.support.copy(supplementContent = action.value))
            }
            // Sends the supplement for the ticket chosen by selectedSupportTicketId.
            app.feature.support.BillingSupportScreenAction.SubmitSupplement -> submitBillingSupplement()
            // Which load runs again depends on the current page.
            app.feature.support.BillingSupportScreenAction.Retry -> retrySupportPage()
            // Moves one step back through the support pages.
            app.feature.support.BillingSupportScreenAction.Back -> backFromSupport()
        }
    }

    /**
     * Loads the profile and, for uploaded avatars, the avatar bytes. Results go to profileEdit
     * when forEdit is true and to settings otherwise. Any failure stops the load before any
     * profile field is stored.
     */
    private suspend fun loadCurrentProfile(forEdit: Boolean) {
        // Called from inside existing coroutines, so the two requests run one after the other in
        // the caller's coroutine.
        when (val profile = profileRepository.currentProfile()) {
            is ApiResult.Failure -> {
                // Session failures only hide the coordinator. The busy flag on the slice is not
                // cleared.
                if (isSessionFailure(profile)) {
                    expireSession()
                    return
                }
                // forEdit picks which slice gets the error and has its busy flag cleared.
                mutableState.update {
                    if (forEdit) {
                        it.copy(profileEdit = it.profileEdit.copy(busy = false, error = present(profile)))
                    } else {
                        it.copy(settings = it.settings.copy(busy = false, error = present(profile)))
                    }
                }
                // Nothing else is updated when the load fails.
                return
            }
            is ApiResult.Success -> {
                // Only uploaded avatars need a separate download.
                val avatarBytes = if (profile.data.avatarType != "uploaded") {
                    null
                } else {
                    // Makes a second request, only needed for the uploaded avatar type.
                    when (val avatar = profileRepository.currentProfileAvatar()) {
                        is ApiResult.Failure -> {
                            if (isSessionFailure(avatar)) {
                                expireSession()
                                return
                            }
                            // An avatar failure fails the whole load, so the profile is not
                            // applied without its avatar.
                            mutableState.update {
                                if (forEdit) {
                                    it.copy(profileEdit = it.profileEdit.copy(busy = false, error = present(avatar)))
                                } else {
                                    it.copy(settings = it.settings.copy(busy = false, error = present(avatar)))
                                }
                            }
                            return
                        }
                        is ApiResult.Success -> avatar.data
                    }
                }
                // Both modes refresh the settings copy of the profile and set profileLoaded. Only
                // the edit mode also rebuilds the form.
                mutableState.update { current ->
                    val loadedSettings = current.settings.copy(
                        role = profile.data.role,
                        nickname = profile.data.nickname,
                        bio = profile.data.bio,
                        birthYear = profile.data.birthYear,
                        avatarType = profile.data.avatarType,
                        avatarKey = profile.data.avatarKey,
                        avatarJpeg = avatarBytes,
                        profileVersion = profile.data.profileVersion,
                        profileLoaded = true,
                    )
                    // Rebuilds the form from server values and drops any pending avatar. It also
                    // stores profileVersion, which saveCurrentProfile sends back with the update.
                    if (forEdit) {
                        current.copy(
                            settings = loadedSettings,
                            profileEdit = ProfileSettingsEditUiState(
                                nickname = profile.data.nickname,
                                bio = profile.data.bio,
                                role = profile.data.role,
                                birthYear = profile.data.birthYear,
                                avatarType = profile.data.avatarType,
                                avatarKey = profile.data.avatarKey,
                                currentAvatarJpeg = avatarBytes,
                                pendingAvatarJpeg = null,
                                profileVersion = profile.data.profileVersion,
                                busy = false,
                                error = null,
                                feedback = null,
                            ),
                        )
                    } else {
                        // In settings mode only the busy flag of the settings slice is cleared.
                        current.copy(
                            settings = loadedSettings.copy(busy = false),
                        )
                    }
                }
            }
        }
    }

    /**
     * Checks the trimmed values before any request. Lengths are measured with String.length, so a
     * 41-character nickname or a 61-character bio is rejected and no request is made.
     */
    private fun saveCurrentProfile() = viewModelScope.launch {
        // A snapshot of the form. All later steps use these values even if the state changes while
        // requests are running.
        val edit = mutableState.value.profileEdit
        val nickname = edit.nickname.trim()
        val bio = edit.bio.trim()
        // A nickname made only of spaces becomes empty after trimming and is rejected here.
        if (nickname.isEmpty()) {
            mutableState.update { it.copy(profileEdit = it.profileEdit.copy(feedback = "请填写昵称")) }
            return@launch
        }
        // The limits are 40 characters for the nickname and 60 for the bio. Over either one, the
        // save stops and a feedback message is shown.
        if (nickname.length > 40 || bio.length > 60) {
            mutableState.update { it.copy(profileEdit = it.profileEdit.copy(feedback = "昵称最多40个字符，个人简介最多60个字符")) }
            return@launch
        }
        // Only feedback is cleared here. Any error from an earlier attempt stays until the next
        // failure or success.
        mutableState.update { it.copy(profileEdit = it.profileEdit.copy(busy = true, feedback = null)) }
        // Stays null when no new avatar was picked, and null is what is sent in the update.
        var uploadedAvatarFileId: String? = null
        if (edit.pendingAvatarJpeg != null) {
            // The avatar is uploaded first so that its file id can go into the same update. If the
            // upload fails, the profile is not sent.
            when (val uploaded = profileRepository.uploadProfileAvatar(edit.pendingAvatarJpeg)) {
                is ApiResult.Failure -> { profileEditFailure(uploaded); return@launch }
                is ApiResult.Success -> uploadedAvatarFileId = uploaded.data.avatarFileId
            }
        }
        // profileVersion comes from the snapshot that openProfileEdit loaded.
        val body = UpdateCurrentProfileBody(
            profileVersion = edit.profileVersion,
            nickname = nickname,
            bio = bio,
            avatarFileId = uploadedAvatarFileId,
        )
        // A successful response can still report saved as false.
        when (val result = profileRepository.updateCurrentProfile(body)) {
            is ApiResult.Failure -> profileEditFailure(result)
            is ApiResult.Success -> if (result.data.saved) {
                // When saved, the screen goes back to settings with an info message, and then the
                // profile is reloaded for the settings view.
                mutableState.update {
                    it.copy(
                        route = SettingsRoute.SETTINGS,
                        settings = it.settings.copy(infoMessage = "资料已更新", error = null),
                    )
                }
                // Runs in the same coroutine after the route change. Its errors land on the
                // settings slice.
                loadCurrentProfile(forEdit = false)
            } else mutableState.update {
                // When not saved, the edit route stays and the typed values are kept so they can
                // be changed and saved again.
                it.copy(profileEdit = it.profileEdit.copy(busy = false, feedback = "这段资料暂时无法使用，原资料已保留。"))
            }
        }
    }

    /**
     * Lists the photos and then downloads each photo's bytes in sortOrder. N photos take 1 + N
     * requests. A failure on any photo stops the load and keeps the previous list, and with
     * openScreen false that failure is not shown.
     */
    private suspend fun loadProfilePhotos(openScreen: Boolean) {
        when (val photos = profileRepository.ownProfilePhotos()) {
            is ApiResult.Failure -> {
                if (isSessionFailure(photos)) {
                    expireSession()
                    return
                }
                // Only the photos screen shows this error. The settings count is left as it was.
                if (openScreen) mutableState.update {
                    it.copy(profilePhotos = it.profilePhotos.copy(busy = false, error = present(photos)))
                }
            }
            is ApiResult.Success -> {
                // Filled in display order. It is written to state only after every download has
                // succeeded.
                val activePhotos = ArrayList<ProfileDisplayPhotoUiItem>()
                // The display order comes from sortOrder, not from the order the server listed the
                // photos in.
                val photoSummaries = photos.data.photos.sortedBy { it.sortOrder }
                for (summary in photoSummaries) {
                    // Runs sequentially, one request per photo, in the caller's coroutine.
                    when (val content = profileRepository.ownProfilePhotoContent(summary.photoId)) {
                        is ApiResult.Failure -> {
                            if (isSessionFailure(content)) {
                                expireSession()
                                return
                            }
                            // After this, return leaves the earlier photo list and counts in
                            // place.
                            if (openScreen) mutableState.update {
                                it.copy(profilePhotos = it.profilePhotos.copy(busy = false, error = present(content)))
                            }
                            return
                        }
                        is ApiResult.Success -> activePhotos.add(
                            ProfileDisplayPhotoUiItem(
                                photoId = summary.photoId,
                                sortOrder = summary.sortOrder,
                                reviewStatus = summary.reviewStatus,
                                reviewReason = summary.reviewReason,
                                isCover = summary.isCover,
                                jpegBytes = content.data,
                            ),
                        )
                    }
                }
                // Replaces the whole photos slice. The positional arguments are the photos,
                // maxPhotos, busy false and two null slots. The settings counts come from the same
                // response.
                mutableState.update {
                    it.copy(
                        profilePhotos = ProfileDisplayPhotosUiState(
                            activePhotos,
                            photos.data.maxPhotos,
                            false,
                            null,
                            null,
                        ),
                        settings = it.settings.copy(
                            displayPhotoCount = photos.data.photos.size,
                            displayPhotoMax = photos.data.maxPhotos,
                        ),
                    )
                }
            }
        }
    }

    /**
     * The limit check uses the locally loaded list and maxPhotos. After a successful upload the
     * list is reloaded rather than edited in place.
     */
    private fun uploadProfilePhoto(jpegBytes: ByteArray): Job =
        viewModelScope.launch {
            // Refuse the upload once the photo limit is reached.
            if (mutableState.value.profilePhotos.photos.size >= mutableState.value.profilePhotos.maxPhotos) {
                // This fixed message is shown whenever the check fails, whatever maxPhotos is.
                mutableState.update { it.copy(profilePhotos = it.profilePhotos.copy(feedback = "最多上传6张展示照片")) }
                return@launch
            }
            // Clears feedback and error before the upload starts.
            mutableState.update { it.copy(profilePhotos = it.profilePhotos.copy(busy = true, feedback = null, error = null)) }
            // The server's new list, including its order and cover, replaces the local one.
            when (val result = profileRepository.uploadOwnProfilePhoto(jpegBytes)) {
                is ApiResult.Failure -> profilePhotosFailure(result)
                is ApiResult.Success -> loadProfilePhotos(openScreen = true)
            }
        }

    /**
     * Shows busy, calls the server and, on success, reloads the list so the new cover flag shows.
     */
    private fun setProfilePhotoCover(photoId: Long): Job =
        viewModelScope.launch {
            mutableState.update { it.copy(profilePhotos = it.profilePhotos.copy(busy = true, feedback = null, error = null)) }
            when (val result = profileRepository.setOwnProfilePhotoCover(photoId)) {
                is ApiResult.Failure -> profilePhotosFailure(result)
                is ApiResult.Success -> loadProfilePhotos(openScreen = true)
            }
        }

    /**
     * Shows busy, calls the server and, on success, reloads the list without the deleted photo.
     */
    private fun deleteProfilePhoto(photoId: Long): Job =
        viewModelScope.launch {
            mutableState.update { it.copy(profilePhotos = it.profilePhotos.copy(busy = true, feedback = null, error = null)) }
            when (val result = profileRepository.deleteOwnProfilePhoto(photoId)) {
                is ApiResult.Failure -> profilePhotosFailure(result)
                is ApiResult.Success -> loadProfilePhotos(openScreen = true)
            }
        }

    /**
     * Loads the balance and the recharge packages and builds a fresh wallet slice from both.
     */
    private fun loadWallet(): Job =
        viewModelScope.launch {
            mutableState.update { it.copy(wallet = it.wallet.copy(busy = true, error = null)) }
            // Both requests run before either result is checked.
            val walletResult = repository.wallet()
            // Asks for packages for the "alipay_app" channel.
            val packageResult = repository.packages("alipay_app")
            // The wallet result is checked first. If both requests fail, the wallet error is the
            // one shown.
            if (walletResult is ApiResult.Failure) return@launch walletFailure(walletResult)
            if (packageResult is ApiResult.Failure) return@launch walletFailure(packageResult)
            // These casts are reached only after both failure checks above have returned.
            val wallet = (walletResult as ApiResult.Success<WalletData>).data
            val packages = (packageResult as ApiResult.Success<RechargePackagesData>).data
            // Builds a new WalletUiState. Any field not passed, such as an earlier order, takes
            // the type's default. The first package is selected by default, and an empty package
            // list leaves the selection null, so CreatePayment then does nothing.
            mutableState.update {
                it.copy(
                    wallet = WalletUiState(
                        wallet = wallet,
                        packages = packages.packages,
                        packageVersion = packages.packageVersion,
                        selectedPackageId = packages.packages.firstOrNull()?.packageId,
                        paymentNotice = packages.paymentNotice,
                        paymentMode = packages.paymentMode,
                    ),
                )
            }
        }

    /**
     * Creates an order, fetches its payment payload and stores the order string. Each step needs
     * the one before it to succeed.
     */
    private fun createPayment() = viewModelScope.launch {
        val wallet = mutableState.value.wallet
        // With no package selected, the call returns without showing anything.
        val packageId = wallet.selectedPackageId ?: return@launch
        // packageVersion comes from the last loadWallet. Without it no order is created.
        val packageVersion = wallet.packageVersion ?: return@launch
        mutableState.update {
            it.copy(
                wallet = it.wallet.copy(
                    busy = true,
                    error = null,
                )
            )
        }
        // The package, version and mode are taken from the snapshot read at the start.
        val orderResult = repository.createOrder(packageId, packageVersion, wallet.paymentMode)
        if (orderResult is ApiResult.Failure) {
            walletFailure(orderResult)
            return@launch
        }
        // The cast is reached only after the failure check above.
        val orderSuccess = orderResult as ApiResult.Success
        val orderId = orderSuccess.data.orderId
        // Uses the orderId that was just created and the same payment mode.
        val payloadResult = repository.paymentPayload(orderId, wallet.paymentMode)
        if (payloadResult is ApiResult.Failure) {
            walletFailure(payloadResult)
            return@launch
        }
        val payloadSuccess = payloadResult as ApiResult.Success
        // order_string has to be a String that is not blank after trimming. Any other type, a
        // missing key or whitespace all give null.
        val orderString = (payloadSuccess.data.paymentPayload["order_string"] as? String)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        if (orderString == null) {
            // A Failure is built locally so that a missing order string is shown through present
            // in the same way as a server error.
            val paymentFailure = ApiResult.Failure(
                errorCode = "PAYMENT_ALIPAY_ORDER_STRING_INVALID",
                message = "未取得有效的支付宝支付参数，请稍后重试",
                requestId = payloadSuccess.requestId,
                httpStatus = null,
                retryable = true,
            )
            // The orderId is kept even though payment cannot start, so that refresh and support
            // can still refer to the order.
            mutableState.update {
                it.copy(
                    wallet = it.wallet.copy(
                        orderId = orderId,
                        orderStatus = orderSuccess.data.orderStatus,
                        alipayOrderString = null,
                        busy = false,
                        error = present(paymentFailure),
                    )
                )
            }
            return@launch
        }
        // pollingRequired is set to true, and the order string, notice and expiry are stored for
        // the wallet screen.
        mutableState.update {
            it.copy(
                wallet = it.wallet.copy(
                    orderId = orderId,
                    orderStatus = orderSuccess.data.orderStatus,
                    pollingRequired = true,
                    paymentNotice = "正在打开支付宝。支付后返回微遇，到账以服务端确认结果为准。",
                    alipayOrderString = orderString,
                    paymentExpiresAt = payloadSuccess.data.paymentExpiresAt,
                    busy = false,
                )
            )
        }
    }

    /**
     * First clears the stored order string and shows a waiting notice. It then picks a branch from
     * the trimmed status, where null counts as empty.
     */
    private fun handleAlipaySdkResult(resultStatus: String?) {
        mutableState.update {
            it.copy(
                wallet = it.wallet.copy(
                    paymentNotice = "支付结果正在由服务端确认，请稍候。",
                    alipayOrderString = null,
                )
            )
        }
        // Known failure statuses close the unpaid order first; anything else is confirmed by the server.
        when (resultStatus?.trim().orEmpty()) {
            "6001" -> closeUnpaidAlipayOrder("user_cancelled", "6001")
            "4000" -> closeUnpaidAlipayOrder("provider_failed", "4000")
            "sdk_error" -> closeUnpaidAlipayOrder(
                failureReason = "client_sdk_error",
                providerStatus = "sdk_error",
            )
            "activity_unavailable" -> closeUnpaidAlipayOrder(
                failureReason = "client_activity_unavailable",
                providerStatus = "activity_unavailable",
            )
            else -> refreshPaymentResult(resultStatus)
        }
    }

    /**
     * Tells the server that the order was not paid and then asks for the result. If closeOrder
     * fails, the refresh still runs.
     */
    private fun closeUnpaidAlipayOrder(
        failureReason: String,
        providerStatus: String,
    ) = viewModelScope.launch {
        // Without an orderId there is nothing to close, so nothing happens.
        val orderId = mutableState.value.wallet.orderId ?: return@launch
        repository.closeOrder(orderId, failureReason, providerStatus)
        // providerStatus is passed on as the channel result code for the status query.
        refreshPaymentResult(providerStatus)
    }

    /**
     * Reads the payment status and then the recharge result, one after the other. Either failure
     * stops the call and goes to walletFailure.
     */
    private fun refreshPaymentResult(channelResultCode: String? = null) = viewModelScope.launch {
        // Without an order there is nothing to query, and the wallet is not marked busy.
        val orderId = mutableState.value.wallet.orderId ?: return@launch
        mutableState.update {
            it.copy(
                wallet = it.wallet.copy(
                    busy = true,
                    error = null,
                )
            )
        }
        // channelResultCode is null when this is called from the RefreshPaymentResult action.
        val paymentResponse = repository.clientPaymentResult(
            orderId = orderId,
            channelResultCode = channelResultCode,
        )
        if (paymentResponse is ApiResult.Failure) {
            walletFailure(paymentResponse)
            return@launch
        }
        val paymentSuccess = paymentResponse as ApiResult.Success
        // Runs only after the payment status has been read successfully.
        val rechargeResponse = repository.rechargeResult(orderId)
        if (rechargeResponse is ApiResult.Failure) {
            walletFailure(rechargeResponse)
            return@launch
        }
        val rechargeSuccess = rechargeResponse as ApiResult.Success
        // Takes the polling flag from the server, which can replace the true value set by
        // createPayment.
        mutableState.update {
            it.copy(
                wallet = it.wallet.copy(
                    orderStatus = paymentSuccess.data.orderStatus,
                    displayStatus = paymentSuccess.data.displayStatus,
                    pollingRequired = paymentSuccess.data.pollingRequired,
                    rechargeResult = rechargeSuccess.data,
                    busy = false,
                )
            )
        }
    }

    /**
     * Recharge orders and the other ledger types come from different endpoints. Each branch clears
     * the data that belongs to the other one.
     */
    private fun loadLedger(reset: Boolean): Job = viewModelScope.launch {
        val current = mutableState.value.ledger
        mutableState.update { it.copy(ledger = it.ledger.copy(busy = true, error = null)) }
        // Results are applied onto the ledger snapshot taken before the request.
        if (current.filter == LedgerFilter.RECHARGE) {
            // The recharge endpoint takes a numeric cursor, so the stored string cursor is
            // converted. A reset or a non-numeric cursor sends null.
            when (val result = repository.rechargeOrders(if (reset) null else current.nextCursor?.toLongOrNull())) {
                is ApiResult.Failure -> ledgerFailure(result)
                is ApiResult.Success -> mutableState.update {
                    // items is emptied and the expansion is cleared on every recharge load. The
                    // next cursor is stored back as a string.
                    it.copy(ledger = current.copy(
                        items = emptyList(),
                        rechargeOrders = if (reset) result.data.orders else current.rechargeOrders + result.data.orders,
                        nextCursor = result.data.nextCursor?.toString(),
                        expandedLedgerId = null,
                        rechargeDetailOrderId = null,
                        rechargeDetail = null,
                        busy = false,
                        error = null,
                    ))
                }
            }
        } else {
            // The filter's rawType picks the entry type. The cursor is passed as a string.
            when (val result = repository.ledger(if (reset) null else current.nextCursor, current.filter.rawType)) {
                is ApiResult.Failure -> ledgerFailure(result)
                is ApiResult.Success -> mutableState.update {
                    // A reset clears the expansion and any loaded detail. Loading more pages keeps
                    // them, so an open row stays open.
                    it.copy(ledger = current.copy(
                        items = if (reset) result.data.ledgerItems else current.items + result.data.ledgerItems,
                        rechargeOrders = emptyList(),
                        nextCursor = result.data.nextCursor,
                        expandedLedgerId = if (reset) null else current.expandedLedgerId,
                        rechargeDetailOrderId = if (reset) null else current.rechargeDetailOrderId,
                        rechargeDetail = if (reset) null else current.rechargeDetail,
                        busy = false,
                        error = null,
                    ))
                }
            }
        }
    }

    /**
     * Tapping the row that is already expanded collapses it. Tapping another row moves the
     * expansion there. For example, tapping 7 while 3 is open expands 7, and tapping 7 again
     * collapses it.
     */
    private fun toggleLedgerItem(action: LedgerScreenAction.ToggleItem) {
        // Read before the update so the toggle decision uses the state as it was.
        val currentId = mutableState.value.ledger.expandedLedgerId
        val expanded = currentId != action.ledgerId
        mutableState.update {
            it.copy(ledger = it.ledger.copy(
                expandedLedgerId = if (expanded) action.ledgerId else null,
                rechargeDetailOrderId = if (expanded) action.rechargeOrderId else null,
                rechargeDetail = null,
                error = null,
            ))
        }
        // Detail is fetched only when a row with a recharge order id is being expanded. Collapsing
        // makes no request.
        action.rechargeOrderId?.takeIf { expanded }?.let(::loadRechargeDetail)
    }

    /**
     * Unblock is sent with the confirmation token. Any other type first records a safety action.
     * Block then uses that action id, and any other type files a report.
     */
    private fun submitSafetyAction(): Job = viewModelScope.launch {
        val current = mutableState.value.safety
        // Without a target user id nothing is sent and the slice is not marked busy.
        val targetUserId = current.targetUserId ?: return@launch
        mutableState.update { it.copy(safety = it.safety.copy(busy = true, error = null)) }
        // Unblock skips the safety action request altogether.
        if (current.actionType == "unblock") {
            when (val result = repository.unblock(targetUserId, current.confirmationToken)) {
                is ApiResult.Failure -> safetyFailure(result)
                is ApiResult.Success -> mutableState.update {
                    it.copy(safety = it.safety.copy(resultMessage = "unblock_completed", busy = false))
                }
            }
            return@launch
        }
        // The returned actionRequestId links the following block or report to this action.
        when (val action = repository.safetyAction(targetUserId, current.conversationId, current.actionType, current.reasonCode)) {
            is ApiResult.Failure -> safetyFailure(action)
            is ApiResult.Success -> if (current.actionType != "block") {
                // The evidence text is parsed again. Parts that are not numbers are dropped,
                // duplicates are removed and at most 100 are kept. For example, "5, x,5,9" becomes
                // [5, 9].
                val evidence = current.evidenceMessageIds.split(',').mapNotNull { it.trim().toLongOrNull() }.distinct().take(100)
                // The call session id, description and parsed evidence ids are sent with the
                // report.
                when (val report = repository.report(targetUserId, current.conversationId, action.data.actionRequestId, current.reasonCode, evidence, current.description, current.callSessionId)) {
                    is ApiResult.Failure -> safetyFailure(report)
                    is ApiResult.Success -> mutableState.update {
                        it.copy(
                            safety = it.safety.copy(reportId = report.data.reportId, resultMessage = "report_submitted", busy = false),
                        )
                    }
                }
            } else when (val block = repository.block(targetUserId, action.data.actionRequestId)) {
                is ApiResult.Failure -> safetyFailure(block)
                is ApiResult.Success -> mutableState.update {
                    // The resultMessage code tells the screen which action finished.
                    it.copy(safety = it.safety.copy(resultMessage = "block_completed", busy = false))
                }
            }
        }
    }

    /**
     * Loads the recharge result for one expanded ledger row and marks the whole ledger slice busy
     * while it loads.
     */
    private fun loadRechargeDetail(orderId: Long) = viewModelScope.launch {
        mutableState.update {
            it.copy(
                ledger = it.ledger.copy(rechargeDetailOrderId = orderId, rechargeDetail = null, busy = true, error = null)
            )
        }
        when (val result = repository.rechargeResult(orderId)) {
            is ApiResult.Failure -> ledgerFailure(result)
            is ApiResult.Success -> mutableState.update {
                // The orderId is written again so that the detail matches the order it was fetched
                // for.
                it.copy(
                    ledger = it.ledger.copy(rechargeDetailOrderId = orderId, rechargeDetail = result.data, busy = false)
                )
            }
        }
    }

    /**
     * Because of precedence, the Elvis belongs to the else branch. A reset sends null, and loading
     * more without a stored cursor returns before anything is sent.
     */
    internal fun loadSupportItems(reset: Boolean) = viewModelScope.launch {
        val current = mutableState.value.support
        val cursor = if (reset) null else current.itemNextCursor ?: return@launch
        mutableState.update {
            it.copy(
                support = it.support.copy(busy = true, error = null)
            )
        }
        // The item list depends on issueType. The topic is not sent.
        when (val result = repository.billingItems(current.issueType, cursor = cursor)) {
            is ApiResult.Failure -> supportFailure(result)
            is ApiResult.Success -> mutableState.update {
                // Appended pages are added to the live state, not to the snapshot taken at the
                // start.
                val combined = if (reset) result.data.items else it.support.items + result.data.items

                // Deduplicate by stable referenceId.
                val deduped = combined.distinctBy { item -> item.referenceId }

                // Move the preferred item to the front; the stable sort keeps the rest in order.
                val ordered = it.support.preferredReferenceId
                    ?.let { preferredReferenceId ->
                        deduped.sortedByDescending { item -> item.referenceId == preferredReferenceId }
                    }
                    ?: deduped

                // The server's next cursor is stored, and null means there are no more pages.
                it.copy(
                    support = it.support.copy(
                        items = ordered,
                        itemNextCursor = result.data.nextCursor,
                        busy = false,
                        error = null
                    )
                )
            }
        }
    }

    /**
     * Uses the same cursor rule as loadSupportItems. The page switches to "tickets" only when
     * openScreen is true, so retrying from a detail page does not leave it.
     */
    private fun loadSupportTickets(reset: Boolean, openScreen: Boolean) = viewModelScope.launch {
        val current = mutableState.value.support
        val cursor = if (reset) null else current.ticketNextCursor ?: return@launch
        mutableState.update {
            it.copy(
                support = it.support.copy(
                    page = if (openScreen) "tickets" else it.support.page,
                    busy = true,
                    error = null
                )
            )
        }
        // The ticket list does not depend on issueType.
        when (val result = repository.billingTickets(cursor)) {
            is ApiResult.Failure -> supportFailure(result)
            is ApiResult.Success -> mutableState.update {
                // A reset replaces the list with the first page as it is. Only appended pages are
                // deduplicated.
                val tickets = if (reset) {
                    result.data.items
                } else {
                    // Deduplicate appended pages by stable ticketId.
                    (it.support.tickets + result.data.items).distinctBy { item -> item.ticketId }
                }

                // Stores the new list and the next cursor and clears busy and error.
                it.copy(
                    support = it.support.copy(
                        tickets = tickets,
                        ticketNextCursor = result.data.nextCursor,
                        busy = false,
                        error = null
                    )
                )
            }
        }
    }

    /**
     * The selected item's referenceId is sent as orderId for "recharge_dispute" and as callId for
     * "call_billing_dispute". For any other issue type both are null.
     */
    private fun createTicket() = viewModelScope.launch {
        val current = mutableState.value.support
        val item = current.selectedItem ?: return@launch
        val rechargeOrderId = if (current.issueType == "recharge_dispute") item.referenceId else null
        val callSessionId = if (current.issueType == "call_billing_dispute") item.referenceId else null
        // Marks the support slice busy and clears any earlier error.
        mutableState.update {
            it.copy(
                support = it.support.copy(busy = true, error = null)
            )
        }
        // The description is sent exactly as typed, without trimming.
        when (val result = repository.createTicket(
            type = current.issueType,
            orderId = rechargeOrderId,
            callId = callSessionId,
            description = current.description
        )) {
            is ApiResult.Failure -> supportFailure(result)
            is ApiResult.Success -> mutableState.update {
                // The raw status and its mapped display status are both stored. For example,
                // "awaiting_evidence" is shown as "needs_supplement".
                it.copy(
                    support = it.support.copy(
                        page = "submitted",
                        ticketId = result.data.ticketId,
                        ticketStatus = result.data.ticketStatus,
                        submittedDisplayStatus = safeTicketStatus(result.data.ticketStatus),
                        busy = false,
                        error = null
                    )
                )
            }
        }
    }

    /**
     * Sends the supplement and then updates the ticket locally instead of reloading the list.
     * Blank content returns without doing anything.
     */
    private fun submitBillingSupplement() = viewModelScope.launch {
        val support = mutableState.value.support
        // Uses the same ticket precedence as OpenSupplement.
        val ticketId = selectedSupportTicketId() ?: return@launch
        if (support.supplementContent.isBlank()) return@launch
        mutableState.update { it.copy(support = it.support.copy(busy = true, error = null)) }
        // The content is sent untrimmed, taken from the snapshot read at the start.
        when (val result = repository.submitBillingSupplement(ticketId, support.supplementContent)) {
            is ApiResult.Failure -> supportFailure(result)
            is ApiResult.Success -> mutableState.update { state ->
                val tickets = state.support.tickets.map {
                    // Only the matching ticket in the list is changed. It no longer needs user
                    // action, and its prompts and due date are cleared.
                    if (it.ticketId == ticketId) it.copy(
                        displayStatus = result.data.displayStatus,
                        needsUserAction = false,
                        requestedPrompts = emptyList(),
                        dueAt = null
                    ) else it
                }
                // "supplemented" is a page whose Back action reloads the tickets.
                state.copy(
                    support = state.support.copy(
                        page = "supplemented",
                        busy = false,
                        tickets = tickets,
                        // Only the ticket that was supplemented stays selected
                        selectedTicket = state.support.selectedTicket?.let { ticket ->
                            if (ticket.ticketId == ticketId) ticket.copy(
                                displayStatus = result.data.displayStatus,
                                needsUserAction = false,
                                requestedPrompts = emptyList(),
                                dueAt = null
                            ) else null
                        },
                        supplementContent = "",
                        error = null
                    )
                )
            }
        }
    }

    // Prefers the selected ticket, then the selected item's active ticket, then the support state's ticket id
    private fun selectedSupportTicketId(): Long? {
        // For example, with no selected ticket and a selected item whose activeTicketId is 12, the
        // result is 12. With neither, it is the ticketId stored by createTicket.
        val support = mutableState.value.support
        // Returns null when none of the three is set.
        return support.selectedTicket?.ticketId ?: support.selectedItem?.activeTicketId ?: support.ticketId
    }

    /**
     * Reloads the data that the current page shows. On any other page, retry only clears the
     * error.
     */
    private fun retrySupportPage() {
        // The page is read once to choose the branch and once more for the openScreen flag.
        when (mutableState.value.support.page) {
            "records" -> loadSupportItems(reset = true)
            "tickets", "ticket_detail", "supplement" -> loadSupportTickets(reset = true, openScreen = mutableState.value.support.page == "tickets")
            else -> mutableState.update { it.copy(support = it.support.copy(error = null)) }
        }
    }

    /**
     * Each page goes back one step. "home" and unknown pages leave support and go to returnRoute.
     */
    private fun backFromSupport() {
        val support = mutableState.value.support
        // "supplement" returns to the ticket detail when a ticket is selected, and to the
        // existing-ticket page otherwise.
        when (support.page) {
            "home" -> mutableState.update { it.copy(route = it.returnRoute) }
            "issues" -> mutableState.update { it.copy(support = it.support.copy(page = "home", error = null)) }
            "records" -> mutableState.update { it.copy(support = it.support.copy(page = "issues", error = null)) }
            "existing_ticket" -> mutableState.update { it.copy(support = it.support.copy(page = "records", error = null)) }
            "diagnosis" -> mutableState.update { it.copy(support = it.support.copy(page = "records", error = null)) }
            "form" -> mutableState.update { it.copy(support = it.support.copy(page = "diagnosis", error = null)) }
            "submitted" -> mutableState.update { it.copy(support = it.support.copy(page = "home", error = null)) }
            "tickets" -> mutableState.update { it.copy(support = it.support.copy(page = "home", error = null)) }
            "ticket_detail" -> mutableState.update { it.copy(support = it.support.copy(page = "tickets", error = null)) }
            "supplement" -> mutableState.update { it.copy(support = it.support.copy(page = if (it.support.selectedTicket != null) "ticket_detail" else "existing_ticket", error = null)) }
            "supplemented" -> loadSupportTickets(reset = true, openScreen = true)
            else -> mutableState.update { it.copy(route = it.returnRoute) }
        }
    }

    // Maps raw backend ticket statuses to the statuses shown to the user
    private fun safeTicketStatus(raw: String): String = when (raw) {
        "submitted" -> "received"
        "under_review", "reviewed" -> "processing"
        "awaiting_evidence" -> "needs_supplement"
        "rejected" -> "completed_no_adjustment"
        "closed" -> "completed"
        else -> "processing"
    }

    /**
     * Uses the same cursor rule as the support lists. A reset clears earlier feedback, while
     * loading more keeps it.
     */
    private fun loadBlockedUsers(reset: Boolean) = viewModelScope.launch {
        val state = mutableState.value.blockedUsers
        val cursor = if (reset) null else state.nextCursor ?: return@launch
        // Feedback is kept while more pages load, so an unblock message stays visible.
        mutableState.update { it.copy(blockedUsers = it.blockedUsers.copy(busy = true, feedback = if (reset) null else it.blockedUsers.feedback, error = null)) }
        // A null cursor asks for the first page.
        when (val result = repository.blockedUsers(cursor)) {
            is ApiResult.Failure -> blockedUsersFailure(result)
            is ApiResult.Success -> mutableState.update { current ->
                val items = if (reset) result.data.items else {
                    // Appended pages can repeat users, so the list is deduplicated by targetUserId
                    // and the first copy is kept.
                    val listed = current.blockedUsers.items + result.data.items
                    listed.distinctBy { it.targetUserId }
                }
                // Stores the next cursor, and null means no more pages.
                current.copy(blockedUsers = current.blockedUsers.copy(busy = false, items = items, nextCursor = result.data.nextCursor, error = null))
            }
        }
    }

    /**
     * Unblocks one user and removes them from the local list instead of reloading it, then shows a
     * fixed feedback message.
     */
    private fun unblockFromList(targetUserId: Long): Job =
        viewModelScope.launch {
            // Only busy is set here. An existing error stays until the result arrives.
            mutableState.update { state ->
                state.copy(blockedUsers = state.blockedUsers.copy(busy = true))
            }
            // Each unblock request carries a fresh idempotency key.
            when (val result = repository.unblock(targetUserId, "unblock-${UUID.randomUUID()}")) {
                is ApiResult.Failure -> blockedUsersFailure(result)
                is ApiResult.Success -> mutableState.update { state ->
                    state.copy(
                        blockedUsers = state.blockedUsers.copy(
                            items = state.blockedUsers.items.filter { it.targetUserId != targetUserId },
                            busy = false,
                            feedback = "\u5df2\u89e3\u9664\u62c9\u9ed1\u3002\u4e4b\u524d\u7ed3\u675f\u7684\u5173\u7cfb\u548c\u4f1a\u8bdd\u4e0d\u4f1a\u6062\u590d\u3002",
                            error = null,
                        ),
                    )
                }
            }
        }

    /**
     * Loads the current deletion request into the settings slice. Failures that are not session
     * failures are ignored, and no error is shown.
     */
    private fun loadCurrentDeletion(): Job =
        viewModelScope.launch {
            when (val result = repository.currentDeletion()) {
                is ApiResult.Failure -> if (isSessionFailure(result)) {
                    expireSession()
                }
                is ApiResult.Success -> mutableState.update { state ->
                    val data = result.data
                    // A "cooling_off" status makes the deletion flow visible. Any other status
                    // keeps the visibility it had before.
                    state.copy(
                        settings = state.settings.copy(
                            deletionRequestId = data.deletionRequestId,
                            // "none" means there is no deletion in progress.
                            deletionStatus = data.status.takeUnless { it == "none" },
                            deletionFlowVisible = data.status == "cooling_off" || state.settings.deletionFlowVisible,
                            coolingOffEndsAt = data.coolingOffEndsAt,
                        ),
                    )
                }
            }
        }

    /**
     * Asks the server whether the account can be deleted and stores the blockers and suggested
     * actions.
     */
    private fun checkDeletionBlockers(): Job =
        viewModelScope.launch {
            // Clears the info message so that it does not show next to the new answer.
            mutableState.update { state ->
                state.copy(settings = state.settings.copy(busy = true, infoMessage = null))
            }
            when (val result = repository.deletionBlockers()) {
                is ApiResult.Failure -> settingsFailure(result)
                is ApiResult.Success -> mutableState.update { state ->
                    state.copy(
                        settings = state.settings.copy(
                            canDelete = result.data.canDelete,
                            blockerMessage = result.data.userMessage,
                            blockers = result.data.blockingItems,
                            resolutionActions = result.data.resolutionActions,
                            busy = false,
                        ),
                    )
                }
            }
        }

    /**
     * Confirms the deletion with the refresh token to get an action id, then creates the deletion
     * with that id.
     */
    private fun requestDeletion(): Job =
        viewModelScope.launch {
            mutableState.update { state ->
                state.copy(settings = state.settings.copy(busy = true, infoMessage = null))
            }
            // The token is read from local storage, not from state.
            val refreshToken = tokenStore.read()?.refreshToken
            // A missing or blank refresh token is treated as an ended session, and no request is
            // sent.
            if (refreshToken.isNullOrBlank()) {
                expireSession()
                return@launch
            }
            // The deletion must first be confirmed with the refresh token before it can be created.
            val actionRequestId = when (val confirmation = repository.confirmDeletion(refreshToken)) {
                is ApiResult.Failure -> {
                    settingsFailure(confirmation)
                    return@launch
                }
                is ApiResult.Success -> confirmation.data.actionRequestId
            }
            // A blank reason is sent as null.
            val reason = mutableState.value.settings.deletionReason.takeUnless { it.isBlank() }
            // The action id from the confirmation links the two requests.
            when (val result = repository.createDeletion(actionRequestId, reason)) {
                is ApiResult.Failure -> settingsFailure(result)
                is ApiResult.Success -> mutableState.update { state ->
                    state.copy(
                        settings = state.settings.copy(
                            deletionRequestId = result.data.deletionRequestId,
                            deletionStatus = result.data.status,
                            coolingOffEndsAt = result.data.coolingOffEndsAt,
                            infoMessage = null,
                            busy = false,
                        ),
                    )
                }
            }
        }

    /**
     * Without a deletionRequestId nothing is sent. The token check runs before the slice is marked
     * busy.
     */
    private fun cancelDeletion(): Job = viewModelScope.launch {
        val deletionId = mutableState.value.settings.deletionRequestId ?: return@launch
        val refreshToken = tokenStore.read()?.refreshToken
        if (refreshToken.isNullOrBlank()) {
            expireSession()
            return@launch
        }
        mutableState.update {
            it.copy(
                settings = it.settings.copy(
                    infoMessage = null,
                    busy = true,
                    error = null,
                ),
            )
        }
        // Sends the deletion id together with the refresh token.
        when (val result = repository.cancelDeletion(deletionId, refreshToken)) {
            is ApiResult.Failure -> settingsFailure(result)
            is ApiResult.Success -> mutableState.update {
                // Clears deletionRequestId, so another CancelDeletion does nothing until a new
                // request exists.
                it.copy(
                    settings = it.settings.copy(
                        deletionStatus = result.data.status,
                        deletionRequestId = null,
                        infoMessage = "注销申请已取消。",
                        busy = false,
                        error = null,
                    ),
                )
            }
        }
    }

    /**
     * Local tokens are kept if revocation fails, so the user stays signed in and sees the error.
     */
    private fun logout(): Job = viewModelScope.launch {
        mutableState.update {
            it.copy(settings = it.settings.copy(busy = true, error = null))
        }
        when (val result = repository.revokeSessions()) {
            is ApiResult.Failure -> settingsFailure(result)
            is ApiResult.Success -> {
                // Cleared only after the server has revoked the sessions.
                tokenStore.clear()
                // Hides the coordinator and sets sessionExpired, the same way a rejected token
                // does.
                expireSession()
            }
        }
    }

    // Runs the block only while stored session tokens exist.
    private fun withSession(block: suspend () -> Unit): Job = viewModelScope.launch {
        // Missing tokens end the session before any request is sent.
        if (tokenStore.read() == null) {
            expireSession()
            return@launch
        }
        // Runs inside the same coroutine, so the returned Job covers the suspend work in block.
        // Coroutines that block starts on its own are not covered.
        block()
    }

    /**
     * Hides the coordinator. route and all slices keep their values.
     */
    private fun close() {
        mutableState.update { it.copy(active = false) }
    }

    /**
     * Changes only the UI flags. Stored tokens are cleared only by logout.
     */
    private fun expireSession() {
        mutableState.update { it.copy(active = false, sessionExpired = true) }
    }

    /**
     * Only these exact codes count as session failures. Any other code is shown as an ordinary
     * error on its slice.
     */
    private fun isSessionFailure(failure: ApiResult.Failure): Boolean =
        failure.errorCode in setOf(
            "AUTHENTICATION_REQUIRED",
            "SESSION_EXPIRED",
            "INVALID_TOKEN",
            "SESSION_REVOKED",
            "TOKEN_DEVICE_MISMATCH",
        )

    /**
     * Every slice formats its errors through this one function.
     */
    private fun present(failure: ApiResult.Failure): PresentedError = GlobalErrorPresenter.present(failure)

    /**
     * Same pattern for every slice: a session failure expires the session and returns, and any
     * other failure clears busy and shows the error.
     */
    private fun walletFailure(failure: ApiResult.Failure) {
        // expireSession returns Unit, so return ends this function after calling it.
        if (isSessionFailure(failure)) return expireSession()
        mutableState.update {
            it.copy(
                wallet = it.wallet.copy(
                    error = present(failure),
                    busy = false,
                ),
            )
        }
    }

    /**
     * Also used by loadRechargeDetail, so a failed detail request shows the error on the ledger
     * screen.
     */
    private fun ledgerFailure(failure: ApiResult.Failure) {
        if (isSessionFailure(failure)) return expireSession()
        mutableState.update {
            it.copy(
                ledger = it.ledger.copy(
                    busy = false,
                    error = present(failure),
                ),
            )
        }
    }

    /**
     * The typed fields stay in the slice, so Submit can be sent again.
     */
    private fun safetyFailure(failure: ApiResult.Failure) {
        if (isSessionFailure(failure)) return expireSession()
        mutableState.update {
            it.copy(
                safety = it.safety.copy(
                    busy = false,
                    error = present(failure),
                ),
            )
        }
    }

    /**
     * Used by both list loading and unblocking.
     */
    private fun blockedUsersFailure(failure: ApiResult.Failure) {
        if (isSessionFailure(failure)) return expireSession()
        mutableState.update {
            it.copy(
                blockedUsers = it.blockedUsers.copy(
                    busy = false,
                    error = present(failure),
                ),
            )
        }
    }

    /**
     * Shared by every support load and submit. The page stays the same so that retrySupportPage
     * can run it again.
     */
    private fun supportFailure(failure: ApiResult.Failure) {
        if (isSessionFailure(failure)) return expireSession()
        mutableState.update {
            it.copy(
                support = it.support.copy(
                    busy = false,
                    error = present(failure),
                ),
            )
        }
    }

    /**
     * Used by the deletion, cancellation and logout requests.
     */
    private fun settingsFailure(failure: ApiResult.Failure) {
        if (isSessionFailure(failure)) return expireSession()
        mutableState.update {
            it.copy(
                settings = it.settings.copy(
                    busy = false,
                    error = present(failure),
                ),
            )
        }
    }

    /**
     * Used by the avatar upload and the profile update. The typed fields are kept.
     */
    private fun profileEditFailure(failure: ApiResult.Failure) {
        if (isSessionFailure(failure)) return expireSession()
        mutableState.update {
            it.copy(
                profileEdit = it.profileEdit.copy(
                    busy = false,
                    error = present(failure),
                ),
            )
        }
    }

    /**
     * Used by the upload, cover and delete requests. The existing photo list stays on screen.
     */
    private fun profilePhotosFailure(failure: ApiResult.Failure) {
        if (isSessionFailure(failure)) return expireSession()
        mutableState.update {
            it.copy(
                profilePhotos = it.profilePhotos.copy(
                    busy = false,
                    error = present(failure),
                ),
            )
        }
    }
}
