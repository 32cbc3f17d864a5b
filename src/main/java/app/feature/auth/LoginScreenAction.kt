/*
 * Sealed set of screen events: text and checkbox changes carry their new value, while button
 * presses carry nothing.
 */
package app.feature.auth

/** Login + adult-confirm dialog actions. */
sealed interface LoginScreenAction {
  data class MobileChanged(val value: String) : LoginScreenAction
  data object SendCode : LoginScreenAction
  data class CodeChanged(val value: String) : LoginScreenAction
  data class InviteCodeChanged(val value: String) : LoginScreenAction
  data object Login : LoginScreenAction
  data object Retry : LoginScreenAction
  /**
   * Carries the target state, not a toggle command.
   */
  data class SetAdultConfirmed(val confirmed: Boolean) : LoginScreenAction
  data class SetAgreementAccepted(val accepted: Boolean) : LoginScreenAction
}
