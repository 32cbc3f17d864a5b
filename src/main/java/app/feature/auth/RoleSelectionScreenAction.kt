/*
 * Closed set of user actions a role-selection screen can send; being sealed lets a `when` over it
 * cover every case exhaustively.
 */
package app.feature.auth

sealed interface RoleSelectionScreenAction {
  /**
   * Carries the chosen role as a plain string.
   */
  data class Select(val role: String) : RoleSelectionScreenAction

  data object Retry : RoleSelectionScreenAction

  data object RequestConfirmation : RoleSelectionScreenAction

  data object DismissConfirmation : RoleSelectionScreenAction

  data object Confirm : RoleSelectionScreenAction
}
