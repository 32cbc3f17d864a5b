/*
 * Models the agreement screen's user events as a closed set, so handlers can match them
 * exhaustively.
 */
package app.feature.auth

sealed interface AgreementScreenAction {
    data class SetAccepted(val accepted: Boolean) : AgreementScreenAction
    data object Reject : AgreementScreenAction
    data object Retry : AgreementScreenAction
    data object Accept : AgreementScreenAction
}
