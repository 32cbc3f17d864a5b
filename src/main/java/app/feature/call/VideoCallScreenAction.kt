/*
 * A closed set of user actions from the video call screen; because the interface is sealed, a when
 * over it can be checked for exhaustiveness.
 */
package app.feature.call

import android.view.View

sealed interface VideoCallScreenAction {
    data class PermissionsResult(val granted: Boolean) : VideoCallScreenAction
    data class BindLocalVideo(val view: View) : VideoCallScreenAction
    data class BindRemoteVideo(val view: View) : VideoCallScreenAction
    data object Refresh : VideoCallScreenAction
    data object Hangup : VideoCallScreenAction
    data object Report : VideoCallScreenAction
    /**
     * Mute and Speaker carry the wanted state, not a toggle.
     */
    data class Mute(val muted: Boolean) : VideoCallScreenAction
    data class Speaker(val enabled: Boolean) : VideoCallScreenAction
    data object SwitchCamera : VideoCallScreenAction
}
