/*
 * Defines the actions the home screen can emit for handling; only two carry data: a boolean toggle
 * value or a conversation id.
 */
package app.feature.female

sealed interface FemaleHomeScreenAction {
    data class AvailabilityChange(val enabled: Boolean) : FemaleHomeScreenAction
    data object Heartbeat : FemaleHomeScreenAction
    data object OpenConversations : FemaleHomeScreenAction
    /**
     * Unlike OpenConversations, this targets one conversation by its id.
     */
    data class OpenConversation(val conversationId: Long) : FemaleHomeScreenAction
    data object OpenSettings : FemaleHomeScreenAction
    data object Refresh : FemaleHomeScreenAction
    data object SwitchAccount : FemaleHomeScreenAction
}
