/*
 * Tracks the one foreground call lease and tags each new lease with a rising generation, so a
 * release carrying an older generation for the same call id is ignored.
 */
package app.feature.call

class CallForegroundLease {
    data class Lease(
        val callId: Long,
        val mediaType: String,
        val generation: Long
    )

    private var nextGeneration = 0L
    var current: Lease? = null
        private set

    fun acquire(callId: Long, mediaType: String): Lease {
        require(callId > 0L)
        require(mediaType == "audio" || mediaType == "video")
        // Asking again for the same call and media type returns the existing lease without a new
        // generation. Any other call throws.
        current?.let { active ->
            if (active.callId == callId && active.mediaType == mediaType) return active
            throw IllegalStateException("另一通话尚未结束")
        }
        nextGeneration++
        return Lease(callId, mediaType, nextGeneration).also { current = it }
    }

    fun matches(callId: Long, generation: Long): Boolean =
        current?.let { it.callId == callId && it.generation == generation } == true

    fun release(callId: Long, generation: Long): Boolean {
        if (!matches(callId, generation)) return false
        current = null
        return true
    }
}
