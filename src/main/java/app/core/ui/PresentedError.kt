/*
 * Holds what GlobalErrorPresenter builds for display; recoveryLabel is null for NONE.
 */
package app.core.ui

data class PresentedError(
  val message: String,
  val recoveryLabel: String?,
  val recoveryAction: RecoveryAction,
  val requestId: String?,
)
