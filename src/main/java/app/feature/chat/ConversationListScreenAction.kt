/*
 * Lists the actions a conversation list screen can send; being sealed, a `when` over them can
 * cover every case without an else branch.
 */
package app.feature.chat

sealed interface ConversationListScreenAction {
    data object Refresh : ConversationListScreenAction
    data object LoadMore : ConversationListScreenAction
    /**
     * Only this action carries data: the Long id of the chosen conversation.
     */
    data class OpenConversation(val conversationId: Long) : ConversationListScreenAction
    data object Back : ConversationListScreenAction
}
