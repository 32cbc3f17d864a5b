/*
 * User actions for the call confirmation screen; only Quote carries a value, the requested
 * callType.
 */
package app.feature.call

sealed interface CallConfirmScreenAction {
    data object Refresh : CallConfirmScreenAction
    data object Confirm : CallConfirmScreenAction
    data object Recharge : CallConfirmScreenAction
    data object Back : CallConfirmScreenAction
    data class Quote(val callType: String) : CallConfirmScreenAction
}
