/*
 * Immutable record of one continuation: token, user, optional incoming call and phase.
 */
package app.feature.call

data class CallContinuationLease(
    val token: String,
    val userId: Long,
    val incomingCallId: Long?,
    val phase: CallContinuationPhase
)
