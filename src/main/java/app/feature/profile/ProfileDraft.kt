package app.feature.profile

/**
 * User-editable profile form draft.
 *
 * [avatarFileId] holds the id of the avatar file; [identityPresetId] / [identityAvatarKey] hold the screen-name and
 * preset-avatar preset of the profile.
 */
data class ProfileDraft(
    val nickname: String = "",
    val birthYear: String = "",
    val cityCode: String = "",
    val bio: String = "",
    val avatarFileId: String = "",
    val identityPresetId: String = "",
    val identityAvatarKey: String = "",
)
