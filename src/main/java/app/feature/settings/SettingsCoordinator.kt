package app.feature.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.core.network.AdmissionRepository
import app.core.network.ApiClient
import app.core.network.SecureTokenStore
import app.core.network.WalletSafetyRepository
import app.feature.safety.SafetyActionUiState
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class SettingsCoordinator(application: Application) : AndroidViewModel(application) {
    private val tokenStore = SecureTokenStore(application.applicationContext)
    private val repository = WalletSafetyRepository.create(application.applicationContext, tokenStore)
    private val profileRepository = AdmissionRepository(ApiClient.create(application.applicationContext, tokenStore))
    private val mutableState = MutableStateFlow(SettingsCoordinatorUiState())
    val uiState: StateFlow<SettingsCoordinatorUiState> = mutableState.asStateFlow()

    fun openSettings(role: String): Job = withSession {
        // The agreement version is read again from the token store each time settings open.
        val agreementVersion = tokenStore.acceptedAgreementVersion()
        // Every entry point resets accountCleared to false along with showing its route.
        mutableState.update {
            it.copy(
                isVisible = true,
                route = SettingsRoute.SETTINGS,
                settings = it.settings.copy(
                    role = role,
                    agreementVersion = agreementVersion,
                    isProfileLoading = true,
                    errorMessage = null,
                ),
                accountCleared = false,
            )
        }
        loadCurrentProfile(forEdit = false)
        loadCurrentDeletion()
        // The role was set just above, so this matches the argument. Photos are preloaded only for
        // "female", and the route is not switched.
        if (mutableState.value.settings.role == "female") loadProfilePhotos(openScreen = false)
    }

    fun openProfileEdit(): Job = withSession {
        mutableState.update {
            it.copy(
                isVisible = true,
                route = SettingsRoute.PROFILE_EDIT,
                profileEdit = it.profileEdit.copy(isProfileLoading = true, errorMessage = null, successMessage = null),
                accountCleared = false,
            )
        }
        loadCurrentProfile(forEdit = true)
    }

    fun openProfilePhotos(): Job = withSession {
        // Display photos are only managed for female profiles.
        if (mutableState.value.settings.role != "female") return@withSession
        mutableState.update {
            it.copy(
                isVisible = true,
                route = SettingsRoute.PROFILE_PHOTOS,
                profilePhotos = it.profilePhotos.copy(isLoading = true, errorMessage = null, successMessage = null),
                accountCleared = false,
            )
        }
        loadProfilePhotos(openScreen = true)
    }

    fun openBlockedUsers(): Job = withSession {
        mutableState.update {
            it.copy(
                isVisible = true,
                route = SettingsRoute.BLOCKED_USERS,
                blockedUsers = it.blockedUsers.copy(isLoading = true, errorMessage = null, successMessage = null),
                accountCleared = false,
            )
        }
        loadBlockedUsers(reset = true)
    }

    fun closeSettings() = close()

    /**
     * Unlike the open methods, this leaves visibility and route untouched and only marks the
     * summary profile as loading.
     */
    private fun refreshProfile(): Job = withSession {
        mutableState.update {
            it.copy(
                settings = it.settings.copy(isProfileLoading = true, errorMessage = null),
            )
        }
        loadCurrentProfile(forEdit = false)
    }

    fun openWallet(): Job = withSession {
        // Wallet and ledger both record settings as their return route.
        mutableState.update {
            it.copy(
                isVisible = true,
                route = SettingsRoute.WALLET,
                returnRoute = SettingsRoute.SETTINGS,
                accountCleared = false,
            )
        }
        loadWallet()
    }

    fun openLedger(): Job = withSession {
        mutableState.update {
            it.copy(
                isVisible = true,
                route = SettingsRoute.LEDGER,
                returnRoute = SettingsRoute.SETTINGS,
                accountCleared = false,
            )
        }
        loadLedger(reset = true)
    }

    /**
     * Callers without a display name get the fallback label. Every other argument is passed
     * through unchanged.
     */
    fun openSafety(
        targetUserId: Long,
        conversationId: Long?,
        evidenceMessageIds: List<Long>,
        callSessionId: Long? = null,
    ): Job = openSafety(targetUserId, "对方", conversationId, evidenceMessageIds, callSessionId)

    fun openSafety(
        targetUserId: Long,
        targetDisplayName: String,
        conversationId: Long?,
        evidenceMessageIds: List<Long>,
        callSessionId: Long? = null,
    ): Job = withSession {
        mutableState.update {
            it.copy(
                isVisible = true,
                route = SettingsRoute.SAFETY,
                safety = SafetyActionUiState(
                    targetUserId = targetUserId,
                    conversationId = conversationId,
                    callSessionId = callSessionId,
                    evidenceMessageIds = evidenceMessageIds.distinct().take(100).joinToString(","),
                    targetDisplayName = targetDisplayName.trim().ifBlank { "对方" },
                ),
                accountCleared = false,
            )
        }
    }

}
