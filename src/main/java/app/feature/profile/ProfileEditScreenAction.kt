package app.feature.profile

/**
 * Sealed, so a `when` over actions can be exhaustive; adding a case breaks such handlers until it
 * is handled.
 */
sealed interface ProfileEditScreenAction {
    data class NicknameChanged(val value: String) : ProfileEditScreenAction
    /**
     * The year arrives as raw text, as ProfileDraft stores it; nothing here parses or range-checks
     * it.
     */
    data class BirthYearChanged(val value: String) : ProfileEditScreenAction
    data class CityCodeChanged(val value: String) : ProfileEditScreenAction
    data class BioChanged(val value: String) : ProfileEditScreenAction

    /** JPEG bytes of a photo selected as the avatar. */
    data class AvatarSelected(val jpegBytes: ByteArray) : ProfileEditScreenAction

    /** Fill (or clear) the avatar file id directly. */
    data class AvatarFileChanged(val value: String) : ProfileEditScreenAction


    /** Use the preset avatar instead of a selected photo. */
    data object UsePresetAvatar : ProfileEditScreenAction

    /** Pick a different screen-name + preset avatar. */
    data object RerollIdentity : ProfileEditScreenAction
    data object Submit : ProfileEditScreenAction
    data object Retry : ProfileEditScreenAction
}
