package app.feature.matching

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.core.network.ApiResult
import app.core.network.MatchingRepository
import app.core.network.SecureTokenStore
import app.core.ui.GlobalErrorPresenter
import app.core.ui.PresentedError
import app.feature.male.AvailableWomenUiState
import app.feature.male.FemaleProfileUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

@Suppress("LargeClass", "TooManyFunctions")
class MatchingCoordinator(
    application: Application,
    private val repository: MatchingRepository,
    private val tokenStore: SecureTokenStore,
) : AndroidViewModel(application) {

    private val mutableState = MutableStateFlow(
        MatchingUiState(),
    )
    private var matchPollingJob: Job? = null
    private var heartbeatJob: Job? = null
    private var femalePollingJob: Job? = null
    private var offerPollingJob: Job? = null
    private var womenJob: Job? = null
    private var profileLoadJob: Job? = null
    private var profilePrefetchJob: Job? = null
    private var profileGeneration: Long = 0
    private var photoGeneration: Long = 0
    /**
     * Results arrive tagged with the photoGeneration current when they were requested. Sign-out
     * bumps the counter, so photos loaded for a previous session are dropped instead of written
     * into the new state.
     */
    private val photoCache = DirectoryPhotoCache(viewModelScope) { generation, identifier, url ->
        if (photoGeneration == generation) {
            mutableState.update { previous ->
                val current = previous.availableWomen.items.find { it.userId == identifier }
                previous.copy(
                    availableWomen = previous.availableWomen.copy(
                        items = previous.availableWomen.items.map { woman ->
                            if (woman.userId == identifier) {
                                // The loaded URL is applied only if the item's profilePhotoRef
                                // still equals it. A photo fetched for a ref that has since
                                // changed keeps the existing preview.
                                woman.copy(safePreviewUrl = if (current?.profilePhotoRef == url) url else woman.safePreviewUrl)
                            } else {
                                woman
                            }
                        },
                    ),
                )
            }
        }
    }

    private companion object {
        // Error codes that end the session and require signing in again.
        val SESSION_ERRORS = setOf("not_authenticated", "session_expired", "role_forbidden")
    }

    // On a session error, stops all polling and resets the directory state before reporting the error.
    private fun handleFailure(
        failure: ApiResult.Failure,
        update: (PresentedError) -> Unit,
    ) {
        if (SESSION_ERRORS.contains(failure.errorCode)) {
            stopFemaleJobs()
            matchPollingJob?.cancel()
            womenJob?.cancel()
            photoCache.clear()
            mutableState.update {
                it.copy(
                    availableWomen = AvailableWomenUiState(),
                    femaleProfile = FemaleProfileUiState(),
                    requiresAuthentication = true,
                )
            }
        }
        // This runs for every failure, whether or not it was a session error.
        update(GlobalErrorPresenter.present(failure))
    }

    private fun stopFemaleJobs() {
        femalePollingJob?.cancel()
        heartbeatJob?.cancel()
        offerPollingJob?.cancel()
        offerPollingJob = null
    }

    private fun signOut() {
        profileLoadJob?.cancel()
        profilePrefetchJob?.cancel()
        // Bumping both generations marks any profile or photo result still in flight as stale.
        profileGeneration += 1
        photoGeneration += 1
        matchPollingJob?.cancel()
        stopFemaleJobs()
        viewModelScope.launch {
            withContext(Dispatchers.IO) { signOutIoWork() }
            womenJob?.cancel()
            // The token is cleared only after the sign-out IO work has returned.
            tokenStore.clear()
            mutableState.update { it.copy(matchFlow = null, requiresAuthentication = true) }
        }
    }

    private fun signOutFemale() {
        profileLoadJob?.cancel()
        profilePrefetchJob?.cancel()
        profileGeneration += 1
        photoGeneration += 1
        viewModelScope.launch {
            // Presence is disabled before anything else is torn down. If that call fails, the
            // launch returns with the jobs running and the token kept, so the user stays signed in
            // and sees the error. A session error is the exception, because handleFailure has
            // already stopped polling.
            if (mutableState.value.femaleHome.presenceStatus == "online_available") {
                when (val result = repository.disablePresence("account_switch")) {
                    is ApiResult.Failure -> {
                        handleFailure(result) { error ->
                            mutableState.update {
                                it.copy(
                                    femaleHome = it.femaleHome.copy(error = error),
                                )
                            }
                        }
                        return@launch
                    }

                    is ApiResult.Success -> Unit
                }
            }
            matchPollingJob?.cancel()
            stopFemaleJobs()
            withContext(Dispatchers.IO) { signOutFemaleIoWork() }
            womenJob?.cancel()
            tokenStore.clear()
            mutableState.update { it.copy(matchFlow = null, requiresAuthentication = true) }
        }
    }

    override fun onCleared() {
        matchPollingJob?.cancel()
        stopFemaleJobs()
        womenJob?.cancel()
        super.onCleared()
    }
}
