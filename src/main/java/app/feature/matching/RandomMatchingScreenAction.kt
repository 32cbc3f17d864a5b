/*
 * Models the random-matching screen's user actions, and only opening a conversation carries data:
 * the target conversation id.
 */
package app.feature.matching

sealed interface RandomMatchingScreenAction {
    data object Cancel : RandomMatchingScreenAction
    data object Retry : RandomMatchingScreenAction
    data class OpenConversation(val conversationId: Long) : RandomMatchingScreenAction
    data object Back : RandomMatchingScreenAction
}
