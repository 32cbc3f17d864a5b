package app.feature.matching

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.core.network.ApiResult
import app.core.network.MatchingRepository
import app.core.network.MatchingRequestData
import app.feature.male.MaleHomeUiState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MatchingCoordinator(app: Application) : AndroidViewModel(app) {
    private val mutableState = MutableStateFlow(MatchingUiState())
    private val repository = MatchingRepository(app, mutableState)

    private var matchPollingJob: Job? = null

    private fun refreshMaleHome() {
        viewModelScope.launch {
            mutableState.update { it.copy(maleHome = it.maleHome.copy(loading = true, message = null, error = null)) }
            // The two calls run one after another. If both fail, only the wallet error is
            // reported.
            val walletResult = repository.wallet()
            val women = repository.availableWomen()
            when {
                walletResult is ApiResult.Failure -> handleFailure(walletResult) { error -> mutableState.update { it.copy(maleHome = it.maleHome.copy(loading = false, error = error)) } }
                women is ApiResult.Failure -> handleFailure(women) { error -> mutableState.update { it.copy(maleHome = it.maleHome.copy(loading = false, error = error)) } }
                else -> {
                    // Neither result is a Failure here, since the branches above caught those.
                    val wallet = (walletResult as ApiResult.Success).data
                    val womenList = (women as ApiResult.Success).data
                    mutableState.update {
                        it.copy(
                            maleHome = MaleHomeUiState(
                                availableBalance = wallet.availableBalance,
                                reservedBalance = wallet.reservedBalance,
                                availableWomenCount = womenList.items.size,
                                priceVersion = wallet.pricing.priceVersion,
                            ),
                        )
                    }
                }
            }
        }
    }

    private fun createRandomMatch() {
        // Stops polling for any earlier request so its responses can't overwrite the new match
        // state.
        matchPollingJob?.cancel()
        viewModelScope.launch {
            mutableState.update { it.copy(route = MatchingRoute.RANDOM_MATCHING, random = RandomMatchingUiState(status = "creating", loading = true)) }
            when (val result = repository.createRandomMatch()) {
                is ApiResult.Failure -> handleFailure(result) { error ->
                    mutableState.update { it.copy(random = it.random.copy(status = "failed", retryable = true, loading = false, error = error)) }
                }
                is ApiResult.Success -> applyMatchingRequest(result.data, startPolling = true)
            }
        }
    }

    private fun applyMatchingRequest(data: MatchingRequestData, startPolling: Boolean) {
        val active = data.status in setOf("pending", "offering")
        val continuePolling = shouldKeepPolling(data.status, data.conversationId)
        val message = when (data.status) {
            "offering" -> "已经找到一个人，正在等待回应。"
            "matched" -> "连接已经建立，即将进入聊天。"
            "rejected" -> "这次没有连上，可以再试一次。"
            "cancelled" -> "这次匹配已取消。"
            "expired", "failed" -> "暂无可匹配用户。"
            else -> "正在寻找合适的人。"
        }
        // Replaces the whole random state, so no fields from a previous request remain.
        mutableState.update {
            it.copy(
                route = MatchingRoute.RANDOM_MATCHING,
                random = RandomMatchingUiState(
                    requestId = data.requestId,
                    mode = data.mode,
                    status = data.status,
                    isActive = active,
                    retryable = data.status in setOf("failed", "expired", "cancelled", "rejected"),
                    message = message,
                    expiresAt = data.expiresAt,
                    offerExpiresAt = data.offerExpiresAt,
                    relationshipId = data.relationshipId,
                    conversationId = data.conversationId,
                ),
            )
        }
        // Called from inside the poll loop, this cancels that loop's own job; the break after it
        // exits before the next delay. Called from the loop, the job is still active, so no second
        // loop starts.
        if (!continuePolling) {
            matchPollingJob?.cancel()
        } else if (startPolling || matchPollingJob?.isActive != true) {
            startMatchPolling(data.requestId)
        }
    }

    // Polls the request every two seconds until it settles or the session is no longer valid.
    private fun startMatchPolling(requestId: Long) {
        // Only one poll loop runs at a time.
        matchPollingJob?.cancel()
        matchPollingJob = viewModelScope.launch {
            while (isActive) {
                // The delay comes first, so the first poll runs two seconds after the create
                // response has been applied.
                delay(2_000)
                when (val result = repository.matchingRequest(requestId)) {
                    is ApiResult.Success -> {
                        applyMatchingRequest(result.data, startPolling = false)
                        if (!shouldKeepPolling(result.data.status, result.data.conversationId)) break
                    }
                    is ApiResult.Failure -> {
                        handleFailure(result) { error ->
                            mutableState.update { it.copy(random = it.random.copy(loading = false, error = error)) }
                        }
                        // Other failures keep the loop going, so a transient error retries on the
                        // next tick; only session errors end it.
                        if (result.errorCode in SESSION_ERRORS) break
                    }
                }
            }
        }
    }

    private fun retryMatch() {
        val random = mutableState.value.random
        val requestId = random.requestId
        // A request that should still be polled is resumed instead of replaced, so a retry never
        // creates a duplicate match while one is pending.
        if (requestId != null && shouldKeepPolling(random.status, random.conversationId)) {
            resumeMatchRequest(requestId)
        } else if (random.mode == "designated") {
            retryDesignatedMatch()
        } else {
            createRandomMatch()
        }
    }

}
