package app.feature.matching

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.core.network.ApiResult
import app.core.network.FemalePublicPhotoData
import app.core.network.MatchingRepository
import app.core.network.SecureTokenStore
import app.feature.male.FemaleProfileUiState
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MatchingCoordinator(
    application: Application,
    private val tokenStore: SecureTokenStore,
    private val repository: MatchingRepository,
) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(MatchingUiState())
    private var profileGeneration = 0L
    private var profileLoadJob: Job? = null
    private var profilePrefetchJob: Job? = null

    @Suppress("LongMethod", "CyclomaticComplexMethod", "ReturnCount")
    private fun loadProfile(femaleId: Long, listVersion: String) {
        // Stop the photo prefetch and any earlier load, so neither writes for a profile the user
        // has left.
        profilePrefetchJob?.cancel()
        profileLoadJob?.cancel()
        // Each call takes a new generation, and its result is kept only while that generation is
        // still the latest.
        val generation = ++profileGeneration
        // Captured before the request. An empty value stands for no session, so signing in
        // mid-request also discards the result.
        val requestToken = tokenStore.currentAccessToken().orEmpty()
        profileLoadJob = viewModelScope.launch {
            // Replaces the whole profile state, so no data from a previous profile shows while
            // loading.
            _uiState.update { it.copy(profile = FemaleProfileUiState(femaleId = femaleId, listVersion = listVersion, loading = true)) }
            val response = repository.femaleProfile(femaleId, listVersion)
            // Ignore the result if a newer request, another session or another screen has taken over.
            if (generation != profileGeneration || requestToken != tokenStore.currentAccessToken().orEmpty() || _uiState.value.route != MatchingRoute.FEMALE_PROFILE || _uiState.value.profile.femaleId != femaleId) return@launch
            // A known availability code shows its message instead of the generic failure handling.
            when (response) {
                is ApiResult.Success -> {
                    val data = response.data
                    _uiState.update {
                        it.copy(profile = FemaleProfileUiState(
                            femaleId = femaleId,
                            listVersion = listVersion,
                            profile = data.femaleProfile,
                            presenceVersion = data.presenceVersion,
                            eligibleHint = data.eligibleHint,
                            presenceStatus = data.presenceStatus,
                            canInvite = data.canInvite,
                            conversationId = data.conversationId,
                        ))
                    }
                    // Sorting by sortOrder, then photoId on ties, picks the same six photos every
                    // time. Fewer photos just yield fewer ids.
                    preloadProfilePhotos(femaleId, listVersion, data.femaleProfile.photos.sortedWith(compareBy<FemalePublicPhotoData> { it.sortOrder }.thenBy { it.photoId }).take(6).map(FemalePublicPhotoData::photoId))
                }
                is ApiResult.Failure -> profileAvailabilityMessage(response.errorCode)?.let { message ->
                    _uiState.update { state -> state.copy(profile = state.profile.copy(availabilityMessage = message, loading = false, presentedError = null)) }
                } ?: handleFailure(response) { presentedError ->
                    _uiState.update { state -> state.copy(profile = state.profile.copy(loading = false, presentedError = presentedError)) }
                }
            }
        }
    }

    private fun preloadProfilePhotos(femaleId: Long, listVersion: String, photoIds: List<Long>) {
        profilePrefetchJob?.cancel()
        // Read, not incremented: the prefetch shares the generation of the load that started it.
        val generation = profileGeneration
        profilePrefetchJob = viewModelScope.launch { prefetchPhotos(photoIds, generation, femaleId, listVersion) }
    }

}
