package app.feature.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.feature.wallet.LedgerScreenAction
import app.feature.wallet.WalletScreenAction
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Drives the settings, wallet, ledger, support, blocked-users and profile screens from one state
 * flow; each screen sends its actions to its own on…Action handler.
 */
class SettingsCoordinator(
    application: Application,
) : AndroidViewModel(application) {
    private val mutableState = MutableStateFlow(SettingsCoordinatorUiState())

    /**
     * With both ids null this opens general support, still tagged ORDER_DETAIL.
     */
    fun openSupport(orderId: Long? = null, callId: Long? = null): Job = withSession {
        // A callId wins over an orderId: passing both gives CALLS.
        val supportSource = if (callId != null) SupportSource.CALLS else SupportSource.ORDER_DETAIL
        // returnRoute is read from the state before the switch, so it holds the screen support was
        // opened from. Detail and the pinned flag are cleared so nothing from the previous support
        // target carries over.
        mutableState.update { state ->
            state.copy(
                route = SettingsRoute.SUPPORT,
                returnRoute = state.route,
                support = state.support.copy(
                    supportSource = supportSource,
                    orderId = orderId,
                    callId = callId,
                    detail = null,
                    passedExpectedPinned = false,
                ),
            )
        }
        // Runs after the update, so the new ids and the cleared detail are already in state when
        // loading starts.
        loadSupportDetail()
    }

    fun onWalletAction(action: WalletScreenAction) {
        when (action) {
            is WalletScreenAction.SelectPackage -> {
                mutableState.update { state ->
                    state.copy(
                        wallet = state.wallet.copy(
                            selectedPackageId = action.packageId,
                        ),
                    )
                }
            }
            WalletScreenAction.CreatePayment -> createPayment()
            is WalletScreenAction.AlipaySdkResult -> handleAlipaySdkResult(action.resultStatus)
            WalletScreenAction.RefreshPaymentResult -> refreshPaymentResult()
            WalletScreenAction.Refresh -> loadWallet()
            WalletScreenAction.OpenLedger -> {
                // Setting returnRoute to WALLET is what lets the ledger's Back return here instead
                // of hiding the coordinator.
                mutableState.update { state ->
                    state.copy(
                        route = SettingsRoute.LEDGER,
                        returnRoute = SettingsRoute.WALLET,
                    )
                }
                loadLedger(reset = true)
            }
            WalletScreenAction.OpenSupport -> {
                // The wallet's orderId may be null, which opens general support.
                openSupport(orderId = mutableState.value.wallet.orderId)
            }
            WalletScreenAction.Back -> close()
        }
    }

    fun onLedgerAction(action: LedgerScreenAction) {
        when (action) {
            is LedgerScreenAction.SelectFilter -> {
                // Items, cursor and summary are dropped before reloading so rows from the old
                // filter are never shown or paged onto under the new one.
                mutableState.update { state ->
                    state.copy(
                        ledger = state.ledger.copy(
                            filter = action.filter,
                            items = emptyList(),
                            groups = emptyList(),
                            nextCursor = null,
                            error = null,
                            loadMoreError = null,
                            summary = null,
                            expandedItemId = null,
                        ),
                    )
                }
                loadLedger(reset = true)
            }
            // reset = true reloads from the start; LoadMore keeps the current items and continues
            // from the stored cursor.
            LedgerScreenAction.Refresh -> loadLedger(reset = true)
            LedgerScreenAction.LoadMore -> loadLedger(reset = false)
            is LedgerScreenAction.ToggleItem -> toggleLedgerItem(action)
            is LedgerScreenAction.OpenSupportForItem -> {
                openSupport(orderId = action.orderId, callId = action.callId)
            }
            LedgerScreenAction.OpenGeneralSupport -> {
                openSupport()
            }
            LedgerScreenAction.Back -> {
                // Go back to the wallet when the ledger was opened from it, otherwise hide the coordinator.
                mutableState.update { state ->
                    if (state.returnRoute == SettingsRoute.WALLET) {
                        state.copy(route = SettingsRoute.WALLET)
                    } else {
                        state.copy(visible = false)
                    }
                }
            }
        }
    }

    fun onSettingsAction(action: SettingsScreenAction) {
        when (action) {
            SettingsScreenAction.TogglePolicy -> {
                mutableState.update { state -> state.copy(settings = state.settings.copy(policyVisible = !state.settings.policyVisible)) }
            }
            SettingsScreenAction.OpenBlockedUsers -> openBlockedUsers()
            SettingsScreenAction.OpenTerms -> Unit
            SettingsScreenAction.OpenPrivacy -> Unit
            SettingsScreenAction.OpenDeletionFlow -> {
                // Each opening discards the previous blocker check and errors, so the modal never
                // shows stale eligibility. The typed deletion reason is kept.
                mutableState.update { state ->
                    state.copy(
                        settings = state.settings.copy(
                            deletionBlockersError = null,
                            deletionEligibility = null,
                            pendingReviews = emptyList(),
                            blockingOrders = emptyList(),
                            deletionModalVisible = true,
                            deletionError = null,
                            deletionCancelError = null,
                        ),
                    )
                }
            }
            SettingsScreenAction.CloseDeletionFlow -> {
                // Only visibility and errors are reset; eligibility, blockers and the reason
                // survive a close and reopen until OpenDeletionFlow clears them.
                mutableState.update { state ->
                    state.copy(
                        settings = state.settings.copy(
                            deletionModalVisible = false,
                            deletionError = null,
                            deletionCancelError = null,
                        ),
                    )
                }
            }
            SettingsScreenAction.OpenProfileEdit -> openProfileEdit()
            SettingsScreenAction.OpenDisplayPhotos -> openProfilePhotos()
            SettingsScreenAction.RefreshProfile -> refreshProfile()
            SettingsScreenAction.OpenWallet -> openWallet()
            SettingsScreenAction.OpenLedger -> openLedger()
            SettingsScreenAction.OpenSupport -> openSupport()
            // Leaving for conversations hides the coordinator, the same as Back.
            SettingsScreenAction.OpenConversations -> close()
            SettingsScreenAction.CheckDeletionBlockers -> checkDeletionBlockers()
            is SettingsScreenAction.DeletionReasonChanged -> {
                mutableState.update { state ->
                    state.copy(
                        settings = state.settings.copy(
                            deletionReason = action.value,
                        ),
                    )
                }
            }
            SettingsScreenAction.RequestDeletion -> requestDeletion()
            SettingsScreenAction.CancelDeletion -> cancelDeletion()
            SettingsScreenAction.Logout -> logout()
            SettingsScreenAction.Back -> close()
        }
    }

    fun onBlockedUsersAction(action: BlockedUsersScreenAction) {
        when (action) {
            BlockedUsersScreenAction.Refresh -> loadBlockedUsers(reset = true)
            BlockedUsersScreenAction.LoadMore -> loadBlockedUsers(reset = false)
            is BlockedUsersScreenAction.Unblock -> unblockFromList(action.targetUserId)
            BlockedUsersScreenAction.Back -> {
                // Always returns to settings, whatever returnRoute holds.
                mutableState.update { state -> state.copy(route = SettingsRoute.SETTINGS) }
            }
        }
    }

    fun onProfileEditAction(action: ProfileSettingsEditScreenAction) {
        when (action) {
            is ProfileSettingsEditScreenAction.NicknameChanged -> {
                // Any edit clears the last save error or message so it doesn't describe the old
                // input.
                mutableState.update { state ->
                    state.copy(profileEdit = state.profileEdit.copy(nickname = action.value, error = null, message = null))
                }
            }
            is ProfileSettingsEditScreenAction.BioChanged -> {
                mutableState.update { state ->
                    state.copy(profileEdit = state.profileEdit.copy(bio = action.value, error = null, message = null))
                }
            }
            is ProfileSettingsEditScreenAction.AvatarSelected -> {
                // The picked JPEG bytes stay in state until Save.
                mutableState.update { state ->
                    state.copy(profileEdit = state.profileEdit.copy(avatarJpegBytes = action.jpegBytes, error = null, message = null))
                }
            }
            ProfileSettingsEditScreenAction.Save -> saveCurrentProfile()
            ProfileSettingsEditScreenAction.Cancel -> {
                // The edited nickname, bio and avatar are kept, so reopening the editor shows the
                // unsaved input.
                mutableState.update { state ->
                    state.copy(
                        route = SettingsRoute.SETTINGS,
                        profileEdit = state.profileEdit.copy(error = null, message = null),
                    )
                }
            }
            // Retry repeats the full open, including its reload.
            ProfileSettingsEditScreenAction.Retry -> openProfileEdit()
        }
    }

    fun onProfilePhotosAction(action: ProfileDisplayPhotosScreenAction) {
        when (action) {
            is ProfileDisplayPhotosScreenAction.AddPhoto -> uploadProfilePhoto(action.jpegBytes)
            is ProfileDisplayPhotosScreenAction.SetCover -> setProfilePhotoCover(action.photoId)
            is ProfileDisplayPhotosScreenAction.Delete -> deleteProfilePhoto(action.photoId)
            ProfileDisplayPhotosScreenAction.Retry -> openProfilePhotos()
            ProfileDisplayPhotosScreenAction.Back -> {
                mutableState.update { state -> state.copy(route = SettingsRoute.SETTINGS) }
            }
        }
    }

}
