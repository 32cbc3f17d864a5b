/*
 * Lists the three user actions a call result screen can emit.
 */
package app.feature.call

sealed interface CallResultScreenAction {
    data object Refresh : CallResultScreenAction

    data object BackToChat : CallResultScreenAction

    data object OpenLedger : CallResultScreenAction
}
