/*
 * Holds an incoming call's id with its background, activity and route state.
 */
package app.feature.chat

internal data class IncomingCallReturnSnapshot(
    val callId: Long,
    val arrivedFromBackground: Boolean,
    val communicationWasActive: Boolean,
    val communicationRoute: CommunicationRoute,
)
