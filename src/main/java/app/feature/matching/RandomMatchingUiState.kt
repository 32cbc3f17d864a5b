/*
 * Describes a random-matching request as shown on screen, with ids and expiry times null until
 * set, and a default idle status with the cancel and retry flags off.
 */
package app.feature.matching

import app.core.ui.PresentedError

data class RandomMatchingUiState(
    val requestId: Long? = null,
    val mode: String = "random",
    val status: String = "idle",
    val expiresAt: String? = null,
    val offerExpiresAt: String? = null,
    val relationshipId: Long? = null,
    val conversationId: Long? = null,
    val message: String = "准备创建服务端匹配请求。",
    val canCancel: Boolean = false,
    val canRetry: Boolean = false,
    val busy: Boolean = false,
    val error: PresentedError? = null,
)
