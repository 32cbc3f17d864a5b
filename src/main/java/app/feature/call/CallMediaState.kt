package app.feature.call

/**
 * errorCode defaults to null when the phase carries no error.
 */
data class CallMediaState(
    val callId: Long,
    val phase: CallMediaPhase,
    val errorCode: Int? = null,
)
