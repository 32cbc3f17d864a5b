// Backend stand-in: paid calls between the two sides of a conversation. The price comes from the
// wallet pricing; the caller's wallet is billed for the connected time when the call ends.
package stubs.backend

import app.core.network.ConversationCallHistoryData
import java.time.Instant

const val PRICE_VERSION = "price-v1"
const val AUDIO_COINS_PER_MINUTE = 60L
const val VIDEO_COINS_PER_MINUTE = 120L
const val BILLING_UNIT_SEC = 10

class Call(val id: Long, val conversation: Conversation, val caller: User, val callee: User, val mediaType: String, val coinsPerMinute: Long) {
    var status = "ringing"
    val createdAt: Instant = Instant.now()
    var connectedAt: Instant? = null
    var endedAt: Instant? = null
    var endReason: String? = null
    var connectedSeconds = 0L
    var chargedCoins = 0L
}

internal fun callHistory(call: Call) = ConversationCallHistoryData(
    call.id, call.caller.id, call.callee.id, call.mediaType, call.status, call.connectedSeconds, call.endReason,
    call.endedAt?.toString(), call.createdAt.toString(),
)

internal fun Backend.callRoutes() {
}
