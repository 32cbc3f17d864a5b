package app.feature.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.core.network.ApiResult
import app.core.network.SecureTokenStore
import app.core.network.WalletSafetyRepository
import app.core.ui.GlobalErrorPresenter
import app.core.ui.PresentedError
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SettingsCoordinator(
    application: Application,
) : AndroidViewModel(application) {
    private val tokenStore = SecureTokenStore(application)
    private val repository = WalletSafetyRepository(SettingsCoordinatorApiProvider.client(tokenStore))
    private val mutableState = MutableStateFlow(SettingsCoordinatorUiState())

    private fun cancelDeletion(): Job = viewModelScope.launch {
        // With no pending request id there is nothing to cancel, so state stays unchanged.
        val deletionId = mutableState.value.settings.deletionRequestId ?: return@launch
        // A missing or blank refresh token ends the session without calling the server, since the
        // cancel request needs it.
        val refreshToken = tokenStore.read()?.refreshToken
        if (refreshToken.isNullOrBlank()) {
            expireSession()
            return@launch
        }
        // Any earlier message is cleared so that a stale confirmation does not show during the new
        // request.
        mutableState.update {
            it.copy(
                settings = it.settings.copy(
                    message = null,
                    loading = true,
                    error = null,
                ),
            )
        }
        when (val result = repository.cancelDeletion(deletionId, refreshToken)) {
            is ApiResult.Failure -> settingsFailure(result)
            is ApiResult.Success -> mutableState.update {
                // Clearing the request id makes a second cancel call return early at the id check.
                it.copy(
                    settings = it.settings.copy(
                        deletionStatus = result.data.status,
                        deletionRequestId = null,
                        message = "注销申请已取消。",
                        loading = false,
                        error = null,
                    ),
                )
            }
        }
    }

    private fun logout(): Job = viewModelScope.launch {
        mutableState.update {
            it.copy(settings = it.settings.copy(loading = true, error = null))
        }
        when (val result = repository.revokeSessions()) {
            is ApiResult.Failure -> settingsFailure(result)
            is ApiResult.Success -> {
                // Tokens are dropped only after the server confirms the revoke. On failure they
                // stay stored and the error shows in the settings section.
                tokenStore.clear()
                expireSession()
            }
        }
    }

    // Runs the block only while stored session tokens exist.
    private fun withSession(block: suspend () -> Unit): Job = viewModelScope.launch {
        // Checks only that tokens exist, not whether the server still accepts them.
        if (tokenStore.read() == null) {
            expireSession()
            return@launch
        }
        block()
    }

    /**
     * Hides the sheet without setting sessionExpired, unlike expireSession.
     */
    private fun close() {
        mutableState.update { it.copy(visible = false) }
    }

    /**
     * Only changes UI state and never touches the token store. logout clears tokens itself before
     * calling this.
     */
    private fun expireSession() {
        mutableState.update { it.copy(visible = false, sessionExpired = true) }
    }

    /**
     * Each of these codes means the stored tokens can no longer be used, so a retry would fail the
     * same way.
     */
    private fun isSessionFailure(failure: ApiResult.Failure): Boolean =
        failure.errorCode in setOf(
            "AUTHENTICATION_REQUIRED",
            "SESSION_EXPIRED",
            "INVALID_TOKEN",
            "SESSION_REVOKED",
            "TOKEN_DEVICE_MISMATCH",
        )

    private fun present(failure: ApiResult.Failure): PresentedError = GlobalErrorPresenter.present(failure)

    private fun walletFailure(failure: ApiResult.Failure) {
        // A session error code hides the sheet and flags the expired session instead of showing an
        // error. The section's in-flight flag is left as it was. The other *Failure handlers
        // follow the same rule for their own section.
        if (isSessionFailure(failure)) return expireSession()
        mutableState.update {
            it.copy(
                wallet = it.wallet.copy(
                    error = present(failure),
                    purchaseInProgress = false,
                ),
            )
        }
    }

    private fun ledgerFailure(failure: ApiResult.Failure) {
        if (isSessionFailure(failure)) return expireSession()
        mutableState.update {
            it.copy(
                ledger = it.ledger.copy(
                    loading = false,
                    error = present(failure),
                ),
            )
        }
    }

    private fun safetyFailure(failure: ApiResult.Failure) {
        if (isSessionFailure(failure)) return expireSession()
        mutableState.update {
            it.copy(
                safety = it.safety.copy(
                    inFlight = false,
                    error = present(failure),
                ),
            )
        }
    }

    private fun blockedUsersFailure(failure: ApiResult.Failure) {
        if (isSessionFailure(failure)) return expireSession()
        mutableState.update {
            it.copy(
                blockedUsers = it.blockedUsers.copy(
                    loading = false,
                    error = present(failure),
                ),
            )
        }
    }

    private fun supportFailure(failure: ApiResult.Failure) {
        if (isSessionFailure(failure)) return expireSession()
        mutableState.update {
            it.copy(
                support = it.support.copy(
                    loading = false,
                    error = present(failure),
                ),
            )
        }
    }

    private fun settingsFailure(failure: ApiResult.Failure) {
        if (isSessionFailure(failure)) return expireSession()
        mutableState.update {
            it.copy(
                settings = it.settings.copy(
                    loading = false,
                    error = present(failure),
                ),
            )
        }
    }

    private fun profileEditFailure(failure: ApiResult.Failure) {
        if (isSessionFailure(failure)) return expireSession()
        mutableState.update {
            it.copy(
                profileEdit = it.profileEdit.copy(
                    saving = false,
                    error = present(failure),
                ),
            )
        }
    }

    private fun profilePhotosFailure(failure: ApiResult.Failure) {
        if (isSessionFailure(failure)) return expireSession()
        mutableState.update {
            it.copy(
                profilePhotos = it.profilePhotos.copy(
                    saving = false,
                    error = present(failure),
                ),
            )
        }
    }
}
