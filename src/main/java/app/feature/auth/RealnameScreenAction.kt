/*
 * Sealed set of screen actions: three argument-free triggers, plus three edits carrying the new
 * consent flag, name or ID number.
 */
package app.feature.auth

sealed interface RealnameScreenAction {
    data object Start : RealnameScreenAction

    data object Refresh : RealnameScreenAction

    data object Retry : RealnameScreenAction

    data class ConsentChanged(val accepted: Boolean) : RealnameScreenAction

    data class NameChanged(val value: String) : RealnameScreenAction

    data class IdNumberChanged(val value: String) : RealnameScreenAction
}
