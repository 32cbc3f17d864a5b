package app.feature.matching

import app.core.ui.PresentedError

/**
 * UI state for an active match offer.
 *
 * [resolution] and [acceptedConversationId] describe how the offer ended.
 */
data class MatchOfferUiState(
    val offerId: Long,
    val requestId: Long,
    val mode: String,
    val expiresAt: String,
    val maleNickname: String,
    val remainingSeconds: Long,
    val providerMode: String,
    val maleAvatarUrl: String? = null,
    val busy: Boolean = false,
    val resolution: String? = null,
    val acceptedConversationId: Long? = null,
    val retryDecision: Boolean? = null,
    val error: PresentedError? = null,
)
