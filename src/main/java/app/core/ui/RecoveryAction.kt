/*
 * Recovery choices that GlobalErrorPresenter attaches to a failure; NONE gives no label.
 */
package app.core.ui

enum class RecoveryAction {
  RETRY,
  LOGIN_AGAIN,
  REFRESH_AGREEMENT,
  EDIT_PROFILE,
  CONTACT_SUPPORT,
  NONE,
}
