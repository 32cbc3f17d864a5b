package app.feature.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.core.network.ApiResult
import app.core.network.SecureTokenStore
import app.core.network.WalletSafetyRepository
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SettingsCoordinator(
    application: Application,
    private val tokenStore: SecureTokenStore,
    private val repository: WalletSafetyRepository,
) : AndroidViewModel(application) {
    /**
     * Every change goes through update, so coroutines running at the same time do not overwrite
     * each other's fields.
     */
    private val mutableState = MutableStateFlow(SettingsCoordinatorUiState())

    private fun unblockFromList(targetUserId: Long): Job =
        viewModelScope.launch {
            // The row is removed only on success, and only the row matching targetUserId, so the
            // list always reflects what the server accepted.
            mutableState.update { state ->
                state.copy(blockedUsers = state.blockedUsers.copy(isUnblocking = true))
            }
            // Each unblock request carries a fresh idempotency key.
            when (val result = repository.unblock(targetUserId, "unblock-${UUID.randomUUID()}")) {
                is ApiResult.Failure -> blockedUsersFailure(result)
                is ApiResult.Success -> mutableState.update { state ->
                    state.copy(
                        blockedUsers = state.blockedUsers.copy(
                            items = state.blockedUsers.items.filter { it.targetUserId != targetUserId },
                            isUnblocking = false,
                            message = "\u5df2\u89e3\u9664\u62c9\u9ed1\u3002\u4e4b\u524d\u7ed3\u675f\u7684\u5173\u7cfb\u548c\u4f1a\u8bdd\u4e0d\u4f1a\u6062\u590d\u3002",
                            errorMessage = null,
                        ),
                    )
                }
            }
        }

    private fun loadCurrentDeletion(): Job =
        viewModelScope.launch {
            when (val result = repository.currentDeletion()) {
                is ApiResult.Failure -> if (isSessionFailure(result)) {
                    expireSession()
                }
                is ApiResult.Success -> mutableState.update { state ->
                    val data = result.data
                    // This never hides the deletion flow. It becomes visible on "cooling_off" and
                    // otherwise keeps its earlier value.
                    state.copy(
                        settings = state.settings.copy(
                            deletionRequestId = data.deletionRequestId,
                            // "none" means there is no deletion in progress.
                            currentDeletionStatus = data.status.takeUnless { it == "none" },
                            deletionFlowVisible = data.status == "cooling_off" || state.settings.deletionFlowVisible,
                            coolingOffEndsAt = data.coolingOffEndsAt,
                        ),
                    )
                }
            }
        }

    private fun checkDeletionBlockers(): Job =
        viewModelScope.launch {
            // Any earlier message is cleared first, so it is not shown next to the new result.
            mutableState.update { state ->
                state.copy(settings = state.settings.copy(isSubmitting = true, message = null))
            }
            when (val result = repository.deletionBlockers()) {
                is ApiResult.Failure -> settingsFailure(result)
                is ApiResult.Success -> mutableState.update { state ->
                    state.copy(
                        settings = state.settings.copy(
                            canDeleteAccount = result.data.canDelete,
                            deleteBlockerMessage = result.data.userMessage,
                            deleteBlockers = result.data.blockingItems,
                            deleteResolutionActions = result.data.resolutionActions,
                            isSubmitting = false,
                        ),
                    )
                }
            }
        }

    private fun requestDeletion(): Job =
        viewModelScope.launch {
            mutableState.update { state ->
                state.copy(settings = state.settings.copy(isSubmitting = true, message = null))
            }
            val refreshToken = tokenStore.read()?.refreshToken
            // A missing token and a blank token both end the session before any deletion call is
            // made.
            if (refreshToken.isNullOrBlank()) {
                expireSession()
                return@launch
            }
            // The deletion must first be confirmed with the refresh token before it can be created.
            val actionRequestId = when (val confirmation = repository.confirmDeletion(refreshToken)) {
                is ApiResult.Failure -> {
                    // A failed confirmation stops here, so createDeletion runs only with an action
                    // request id from a successful confirmation.
                    settingsFailure(confirmation)
                    return@launch
                }
                is ApiResult.Success -> confirmation.data.actionRequestId
            }
            // The reason is read when the request is built, after the confirmation round trip, so
            // edits made in the meantime are sent. A blank reason is sent as null.
            val reason = mutableState.value.settings.deletionReason.takeUnless { it.isBlank() }
            when (val result = repository.createDeletion(actionRequestId, reason)) {
                is ApiResult.Failure -> settingsFailure(result)
                is ApiResult.Success -> mutableState.update { state ->
                    state.copy(
                        settings = state.settings.copy(
                            deletionRequestId = result.data.deletionRequestId,
                            currentDeletionStatus = result.data.status,
                            coolingOffEndsAt = result.data.coolingOffEndsAt,
                            deletionNotice = null,
                            isSubmitting = false,
                        ),
                    )
                }
            }
        }
}
