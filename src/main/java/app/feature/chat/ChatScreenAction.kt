/*
 * Lists each user action the chat screen can emit as a closed set, so a `when` over them can be
 * exhaustive.
 */
package app.feature.chat

sealed interface ChatScreenAction {
    data object Back : ChatScreenAction

    data object Refresh : ChatScreenAction

    data object SafetyAction : ChatScreenAction

    data object LoadEarlier : ChatScreenAction

    data class TextChanged(val value: String) : ChatScreenAction

    data class SendText(val text: String) : ChatScreenAction

    data class Read(val messageId: Long) : ChatScreenAction

    /**
     * callType is a plain string, so its accepted values are not checked here.
     */
    data class StartCall(val callType: String) : ChatScreenAction

    data object End : ChatScreenAction
}
