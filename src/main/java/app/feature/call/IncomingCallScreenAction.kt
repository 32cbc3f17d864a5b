/*
 * Lists the four actions the incoming-call screen can raise: accept, reject, refresh and recharge.
 */
package app.feature.call

sealed interface IncomingCallScreenAction {
    data object Accept : IncomingCallScreenAction
    data object Reject : IncomingCallScreenAction
    data object Refresh : IncomingCallScreenAction
    data object Recharge : IncomingCallScreenAction
}
