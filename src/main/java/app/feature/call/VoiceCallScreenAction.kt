/*
 * User intents from the voice call screen: the permission outcome, refresh, hang-up, and mute or
 * speaker toggles carrying their new state.
 */
package app.feature.call

sealed interface VoiceCallScreenAction {
    data class PermissionsResult(val granted: Boolean) : VoiceCallScreenAction
    data object Refresh : VoiceCallScreenAction
    data object Hangup : VoiceCallScreenAction
    data class Mute(val muted: Boolean) : VoiceCallScreenAction
    data class Speaker(val enabled: Boolean) : VoiceCallScreenAction
}
