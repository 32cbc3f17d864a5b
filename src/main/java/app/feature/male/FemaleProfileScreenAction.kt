/*
 * Defines the closed set of user actions a female profile screen can send, so a `when` over them
 * can cover every case.
 */
package app.feature.male

sealed interface FemaleProfileScreenAction {
    data object Refresh : FemaleProfileScreenAction
    data class DesignatedMatch(val femaleId: Long) : FemaleProfileScreenAction
    data class OpenConversation(val conversationId: Long) : FemaleProfileScreenAction
    data class LoadPhoto(val photoId: Long) : FemaleProfileScreenAction
    data object Back : FemaleProfileScreenAction
}
