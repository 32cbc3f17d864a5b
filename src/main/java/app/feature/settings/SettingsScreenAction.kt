/*
 * Lists every event the settings screen can send to its handler as a single sealed type, so a when
 * over it must cover each case. DeletionReasonChanged is the only case that carries data; each of
 * the others names a request.
 */
package app.feature.settings

sealed interface SettingsScreenAction {
    data object Back : SettingsScreenAction
    data object TogglePolicy : SettingsScreenAction
    data object OpenTerms : SettingsScreenAction
    data object OpenPrivacy : SettingsScreenAction
    data object OpenProfileEdit : SettingsScreenAction
    data object OpenDisplayPhotos : SettingsScreenAction
    data object RefreshProfile : SettingsScreenAction
    data object OpenBlockedUsers : SettingsScreenAction
    data object OpenWallet : SettingsScreenAction
    data object OpenLedger : SettingsScreenAction
    data object OpenSupport : SettingsScreenAction
    data object OpenConversations : SettingsScreenAction
    data object OpenDeletionFlow : SettingsScreenAction
    data object CloseDeletionFlow : SettingsScreenAction
    data object CheckDeletionBlockers : SettingsScreenAction
    /**
     * Carries the field's full new text after each edit. The screen shows state.deletionReason, so
     * typed text appears only once the handler writes it back.
     */
    data class DeletionReasonChanged(val value: String) : SettingsScreenAction
    data object RequestDeletion : SettingsScreenAction
    data object CancelDeletion : SettingsScreenAction
    data object Logout : SettingsScreenAction
}
