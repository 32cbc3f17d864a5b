package app.feature.matching

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.core.network.ApiResult
import app.core.network.MatchingRepository
import app.core.network.SecureTokenStore
import app.feature.male.AvailableWomenUiState
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class MatchingCoordinator(
    application: Application,
    private val tokenStore: SecureTokenStore,
    private val repository: MatchingRepository,
) : AndroidViewModel(application) {
    private val mutableState = MutableStateFlow(MatchingUiState())
    private var womenJob: Job? = null
    private var matchPollingJob: Job? = null

    private fun resumeMatchRequest(requestId: Long) {
        matchPollingJob?.cancel()
        viewModelScope.launch {
            mutableState.update {
                it.copy(random = it.random.copy(busy = true, error = null))
            }
            when (val result = repository.matchingRequest(requestId)) {
                is ApiResult.Success -> applyMatchingRequest(result.data, startPolling = true)
                is ApiResult.Failure -> handleFailure(result) { presentedError ->
                    mutableState.update {
                        it.copy(random = it.random.copy(busy = false, error = presentedError))
                    }
                }
            }
        }
    }

    private fun retryDesignatedMatch() {
        val profile = mutableState.value.profile
        val femaleId = profile.femaleId
        // A direct match needs both a female id and a list version. Without either, this resets
        // the random state and returns to a fresh women list.
        if (femaleId == null || profile.listVersion.isBlank()) {
            matchPollingJob?.cancel()
            mutableState.update {
                it.copy(
                    route = MatchingRoute.AVAILABLE_WOMEN,
                    random = RandomMatchingUiState(),
                )
            }
            loadWomen(reset = true)
            return
        }
        // Stops any earlier poller before a new request so that only one poller is left running.
        matchPollingJob?.cancel()
        viewModelScope.launch {
            mutableState.update {
                it.copy(
                    route = MatchingRoute.RANDOM_MATCHING,
                    random = RandomMatchingUiState(
                        phase = "designated",
                        status = "creating",
                        retryable = false,
                        busy = true,
                    ),
                )
            }
            when (
                val result = repository.createDirectMatch(
                    femaleId = femaleId,
                    listVersion = profile.listVersion,
                )
            ) {
                is ApiResult.Success -> applyMatchingRequest(result.data, startPolling = true)
                is ApiResult.Failure -> handleFailure(result) { presentedError ->
                    mutableState.update {
                        it.copy(
                            random = it.random.copy(
                                phase = "designated",
                                status = "failed",
                                retryable = true,
                                busy = false,
                                error = presentedError,
                            ),
                        )
                    }
                }
            }
        }
    }

    /**
     * Polling continues while the request is pending or offering, or while it is matched but has
     * no conversation yet. For example, "matched" with a null conversation gives true, "matched"
     * with 42 gives false, and a null status gives false.
     */
    private fun shouldKeepPolling(status: String?, conversationId: Long?): Boolean {
        return status in setOf("pending", "offering") ||
            (status == "matched" && conversationId == null)
    }

    private fun cancelMatch() {
        // With no request id there is nothing to cancel, and the call does nothing.
        val requestId = mutableState.value.random.requestId ?: return
        viewModelScope.launch {
            mutableState.update {
                it.copy(random = it.random.copy(busy = true, error = null))
            }
            // After a cancel the request is final, so polling is not restarted.
            when (val result = repository.cancelMatchingRequest(requestId)) {
                is ApiResult.Success -> applyMatchingRequest(result.data, startPolling = false)
                is ApiResult.Failure -> handleFailure(result) { presentedError ->
                    mutableState.update {
                        it.copy(random = it.random.copy(busy = false, error = presentedError))
                    }
                }
            }
        }
    }

    private fun openWomen() {
        mutableState.update { it.copy(route = MatchingRoute.AVAILABLE_WOMEN) }
        loadWomen(reset = true)
    }

    private fun loadWomen(reset: Boolean) {
        val cursor = if (reset) null else mutableState.value.women.nextCursor
        // A null cursor when paging means the last page has already arrived, so there is nothing
        // more to fetch.
        if (!reset && cursor == null) {
            return
        }
        // Only one page load runs at a time. Any further call, including a reset, returns without
        // loading while a load is still active.
        if (womenJob?.isActive == true) {
            return
        }
        // Captures the session token at request time so a response can be matched to the session
        // that asked for it. orEmpty makes two missing tokens compare equal.
        val requestVersion = tokenStore.currentAccessToken().orEmpty()
        womenJob = viewModelScope.launch {
            mutableState.update { it.copy(women = it.women.copy(loading = true, error = null)) }
            when (val result = repository.availableWomen(cursor)) {
                is ApiResult.Success -> {
                    // Ignore the response if the session changed while it was loading.
                    if (requestVersion != tokenStore.currentAccessToken().orEmpty()) {
                        return@launch
                    }
                    val items = result.data.items
                    val incomingListVersion = result.data.listVersion
                    mutableState.update {
                        // A changed list version while paging means the server rebuilt the list,
                        // so the page replaces the items instead of merging. A blank stored
                        // version counts as no previous list.
                        val listChanged = !reset &&
                            it.women.listVersion.isNotBlank() &&
                            it.women.listVersion != incomingListVersion
                        val nextItems = when {
                            reset || listChanged -> items
                            else -> mergeWomen(it.women.items, items)
                        }
                        it.copy(
                            women = AvailableWomenUiState(
                                items = nextItems,
                                nextCursor = result.data.nextCursor,
                                listVersion = incomingListVersion,
                                revision = it.women.revision + if (reset || listChanged) 1 else 0,
                                // Keep cached cover photos only for women whose cover photo is unchanged.
                                coverPhotoBytes = it.women.coverPhotoBytes.filterKeys { womanId ->
                                    nextItems.any { woman ->
                                        woman.userId == womanId &&
                                            it.women.items.any { current ->
                                                current.userId == womanId &&
                                                    current.coverPhotoId == woman.coverPhotoId
                                            }
                                    }
                                },
                                coverPhotoFinished = it.women.coverPhotoFinished.filterTo(mutableSetOf()) { womanId ->
                                    womanId in it.women.coverPhotoBytes &&
                                        nextItems.any { woman ->
                                            woman.userId == womanId &&
                                                it.women.items.any { current ->
                                                    current.userId == womanId &&
                                                        current.coverPhotoId == woman.coverPhotoId
                                                }
                                        }
                                },
                            ),
                        )
                    }
                    // Covers are requested only for the items in this response, tagged with its
                    // list version.
                    loadCoverPhotos(items, incomingListVersion)
                }
                is ApiResult.Failure -> handleFailure(result) { presentedError ->
                    mutableState.update {
                        it.copy(women = it.women.copy(loading = false, error = presentedError))
                    }
                }
            }
        }
    }

}
