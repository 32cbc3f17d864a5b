/*
 * Holds at most one continuation lease and changes its phase only when the caller gives the
 * current token and the lease is in an allowed starting phase. Callers with a stale token get
 * false and change nothing.
 */
package app.feature.call

class CallContinuationGuard {
    var current: CallContinuationLease? = null
        private set

    fun begin(token: String, userId: Long, incomingCallId: Long?): CallContinuationLease {
        // Throws if a lease is still held, so the caller must clear or invalidate the old one
        // first.
        check(current == null)
        require(userId > 0L)
        return CallContinuationLease(token, userId, incomingCallId, CallContinuationPhase.CHECKING).also {
            current = it
        }
    }

    fun move(token: String, from: Set<CallContinuationPhase>, to: CallContinuationPhase): Boolean {
        val lease = current ?: return false
        if (lease.token != token || lease.phase !in from) return false
        current = lease.copy(phase = to)
        return true
    }

    fun matches(token: String): Boolean = current?.token == token

    fun clear(token: String): Boolean {
        if (!matches(token)) return false
        current = null
        return true
    }

    fun invalidate() {
        current = null
    }
}
