/*
 * Intents from the blocked-users screen; because the interface is sealed, a when over them can be
 * exhaustive.
 */
package app.feature.settings

sealed interface BlockedUsersScreenAction {
    data object Refresh : BlockedUsersScreenAction
    data object LoadMore : BlockedUsersScreenAction
    data class Unblock(val targetUserId: Long) : BlockedUsersScreenAction
    data object Back : BlockedUsersScreenAction
}
