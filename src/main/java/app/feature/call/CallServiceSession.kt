/*
 * Holds at most one call-service lease at a time, numbering each new lease with a generation so
 * that holders of an older lease can be told apart. acquire creates the lease or returns the
 * existing one, bind attaches a call ID, update advances its phase, and release clears it only for
 * the matching owner and generation.
 */
package app.feature.call

/** 通话服务进程内的互斥会话，同一时间只持有一个租约。 */
internal class CallServiceSession {
    data class Lease(
        val owner: String,
        val generation: Long,
        val mediaType: String,
        val callId: Long?,
        val phase: CallServicePhase,
    )

    private var generation: Long = 0
    var current: Lease? = null
        private set

    fun acquire(owner: String, mediaType: String, callId: Long? = null): Lease {
        require(owner.isNotBlank())
        require(mediaType in setOf("audio", "video"))
        require(callId == null || callId > 0)
        // Calling acquire again with the same owner, media type and call ID returns the existing
        // lease; any mismatch throws IllegalStateException.
        current?.let {
            check(it.owner == owner && it.mediaType == mediaType && it.callId == callId)
            return it
        }
        generation += 1
        return Lease(
            owner = owner,
            generation = generation,
            mediaType = mediaType,
            callId = callId,
            phase = if (callId == null) CallServicePhase.PREPARING else CallServicePhase.CONNECTING,
        ).also { current = it }
    }

    /** 判断 owner 与 version 是否仍对应当前租约。 */
    fun matches(owner: String, version: Long): Boolean =
        current?.let { it.owner == owner && it.generation == version } ?: false

    fun bind(owner: String, callId: Long): Lease? {
        require(callId > 0)
        val lease = current
        return lease?.takeIf { it.owner == owner }?.let {
            // A different existing call ID throws; a lease without a call ID moves to RINGING, and
            // a repeat bind keeps its phase.
            check(it.callId == null || it.callId == callId)
            it.copy(
                callId = callId,
                phase = if (it.callId == null) CallServicePhase.RINGING else it.phase,
            )
        }?.also { current = it }
    }

    fun update(callId: Long, phase: CallServicePhase): Lease? {
        val lease = current?.takeIf { it.callId == callId } ?: return null
        // Phases only advance by enum order; an earlier phase returns the lease unchanged.
        if (phase.ordinal < lease.phase.ordinal) return lease
        return lease.copy(phase = phase).also { current = it }
    }

    /** 只有 owner 与 version 同当前租约匹配时才能释放。 */
    fun release(owner: String, version: Long): Boolean {
        if (!matches(owner, version)) return false
        current = null
        return true
    }
}
