/*
 * Lists the profile edit screen's user events: nickname and bio edits, avatar results, and save,
 * retry and cancel commands.
 */
package app.feature.settings

sealed interface ProfileSettingsEditScreenAction {
    data class NicknameChanged(val value: String) : ProfileSettingsEditScreenAction

    data class BioChanged(val value: String) : ProfileSettingsEditScreenAction

    /**
     * The generated equals compares a ByteArray by reference, so two AvatarSelected actions with
     * the same bytes are still unequal.
     */
    data class AvatarSelected(val jpegBytes: ByteArray) : ProfileSettingsEditScreenAction
    data class AvatarFailed(val message: String) : ProfileSettingsEditScreenAction

    data object Save : ProfileSettingsEditScreenAction

    data object Retry : ProfileSettingsEditScreenAction

    data object Cancel : ProfileSettingsEditScreenAction
}
