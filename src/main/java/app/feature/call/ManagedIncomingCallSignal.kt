/*
 * Event emitted on incomingCallSignals, carrying only the incoming call's id.
 */
package app.feature.call

data class ManagedIncomingCallSignal(
    val callId: Long
)
