package app.feature.matching

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.core.network.ApiResult
import app.core.network.MatchingRepository
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MatchingCoordinator(application: Application) : AndroidViewModel(application) {
    private val repository = MatchingRepository(
        application,
        ApiConfig.defaultBaseUrl()
    )
    
    private val mutableState = MutableStateFlow(MatchingUiState(
        womenList = DevelopmentWomenCatalog.list()
    ))
    
    private var femalePollingJob: Job? = null
    private var offerPollingJob: Job? = null

    private fun startFemalePolling() {
        // Cancels any earlier loop so that a restart never leaves two loops polling.
        femalePollingJob?.cancel()
        femalePollingJob = viewModelScope.launch {
            while (isActive) {
                pollOffer()
                delay(2000L)
            }
        }
    }

    private fun pollOffer() {
        val currentOffer = mutableState.value.offer
        // A busy or resolved offer stays as shown until it is dismissed, and polling never
        // overwrites it.
        if (currentOffer?.busy == true || currentOffer?.resolution != null) {
            return
        }
        // The loop calls this every tick without waiting for the request, so this keeps at most
        // one fetch running at a time.
        if (offerPollingJob?.isActive == true) {
            return
        }
        offerPollingJob = viewModelScope.launch {
            try {
                when (val result = repository.currentMatchOffer()) {
                    is ApiResult.Failure -> handleFailure(result) { presented ->
                        mutableState.update { state ->
                            val shownOffer = state.offer
                            // The error goes on the offer card when one is shown, and on the home
                            // screen otherwise.
                            if (shownOffer != null) {
                                state.copy(offer = shownOffer.copy(error = presented))
                            } else {
                                state.copy(femaleHome = state.femaleHome.copy(error = presented))
                            }
                        }
                    }
                    is ApiResult.Success -> {
                        val activeOffer = mutableState.value.offer
                        // Checked again after the request returns, because the user may have
                        // started responding, or the offer may have resolved, while the fetch was
                        // in flight. Replacing the offer here would drop that busy or resolved
                        // state.
                        if (activeOffer?.busy == true || activeOffer?.resolution != null) {
                            return@launch
                        }
                        val offer = result.data.offer
                        if (offer != null) {
                            mutableState.update { state ->
                                state.copy(
                                    offer = MatchOfferUiState(
                                        offerId = offer.offerId,
                                        requestId = offer.requestId,
                                        mode = offer.mode,
                                        expiresAt = offer.expiresAt,
                                        maleNickname = offer.maleNickname ?: "一位新朋友",
                                        secondsRemaining = secondsRemaining(offer.expiresAt),
                                        femaleUserId = "dev_mock",
                                        maleAvatarUrl = offer.maleAvatarUrl
                                    )
                                )
                            }
                            refreshPresence(startPolling = false)
                        } else if (activeOffer != null) {
                            // The server no longer reports the offer shown locally, so it has ended.
                            mutableState.update { state ->
                                val shownOffer = state.offer
                                // State may have changed since the fetch began, so only a plain
                                // idle offer is marked expired.
                                if (shownOffer == null || shownOffer.resolution != null || shownOffer.busy) {
                                    state
                                } else {
                                    state.copy(
                                        offer = shownOffer.copy(
                                            busy = false,
                                            resolution = "expired",
                                            retryDecision = null,
                                            error = null
                                        ),
                                        femaleHome = state.femaleHome.copy(notice = "这次邀请已经结束")
                                    )
                                }
                            }
                            refreshPresence(startPolling = false)
                        } else if (mutableState.value.femaleHome.presenceStatus == "busy_matching") {
                            refreshPresence(startPolling = false)
                        }
                    }
                }
            } finally {
                // Cleared on success, failure and cancellation alike. Otherwise the check above
                // would block every later tick.
                offerPollingJob = null
            }
        }
    }

    private fun respondOffer(offerId: Long, accept: Boolean) {
        val currentOffer = mutableState.value.offer ?: return
        // Ignores taps for an offer that is no longer shown, and repeated taps while a response is
        // pending.
        if (currentOffer.offerId != offerId || currentOffer.busy || currentOffer.resolution != null) {
            return
        }
        mutableState.update { state ->
            state.copy(offer = state.offer?.copy(busy = true, retryDecision = null, error = null))
        }
        viewModelScope.launch {
            when (val result = repository.respondMatchOffer(offerId, accept)) {
                is ApiResult.Failure -> handleFailure(result) { presented ->
                    mutableState.update { it.copy(offer = it.offer?.copy(busy = false, retryDecision = accept, error = presented)) }
                }
                is ApiResult.Success -> {
                    mutableState.update { state ->
                        val activeOffer = state.offer ?: return@update state
                        // Any status other than accepted or rejected is treated as expired.
                        when (result.data.status) {
                            "accepted" -> state.copy(
                                offer = activeOffer.copy(
                                    busy = false,
                                    resolution = if (result.data.conversationId == null) "accepted_pending" else "accepted",
                                    conversationId = result.data.conversationId,
                                    retryDecision = null,
                                    error = null
                                ),
                                femaleHome = state.femaleHome.copy(
                                    notice = "匹配已建立"
                                )
                            )
                            "rejected" -> state.copy(
                                offer = activeOffer.copy(
                                    busy = false,
                                    resolution = "rejected",
                                    retryDecision = null,
                                    error = null
                                ),
                                femaleHome = state.femaleHome.copy(
                                    notice = "已跳过这次邀请"
                                )
                            )
                            else -> state.copy(
                                offer = activeOffer.copy(
                                    busy = false,
                                    resolution = "expired",
                                    retryDecision = null,
                                    error = null
                                ),
                                femaleHome = state.femaleHome.copy(
                                    notice = "这次邀请已经结束"
                                )
                            )
                        }
                    }
                    refreshPresence(startPolling = true)
                }
            }
        }
    }

    private fun retryOfferDecision() {
        val currentOffer = mutableState.value.offer ?: return
        // No stored decision means the failure came from fetching the offer, so the retry fetches
        // again.
        val decision = currentOffer.retryDecision ?: run {
            pollOffer()
            return
        }
        respondOffer(currentOffer.offerId, decision)
    }

    private fun dismissResolvedOffer() {
        val currentOffer = mutableState.value.offer ?: return
        // Only resolved offers can be dismissed. Dismissing one restarts polling for the next
        // offer.
        if (currentOffer.resolution == null) return
        mutableState.update { it.copy(offer = null) }
        refreshPresence(startPolling = true)
    }
    private fun profileAvailabilityMessage(errorCode: String): String? {
        return when (errorCode) {
            "FEMALE_NOT_AVAILABLE", "FEMALE_PROFILE_NOT_AVAILABLE", "DESIGNATED_PAIR_INELIGIBLE" -> "她当前暂不可邀请，可以稍后重试。"
            "AVAILABLE_LIST_STALE" -> "资料列表刚刚更新了，返回列表刷新一下再看看。"
            else -> null
        }
    }

    /**
     * For example, an expiry 10 seconds ahead gives 10. A past or unparseable timestamp gives 0,
     * never a negative value.
     */
    private fun secondsRemaining(value: String): Long =
        runCatching { Instant.parse(value).epochSecond - Instant.now().epochSecond }
            .getOrDefault(0L)
            .coerceAtLeast(0L)
}
