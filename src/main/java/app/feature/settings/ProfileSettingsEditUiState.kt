/*
 * Holds the state of the profile edit screen: editable profile fields, current and pending avatar
 * JPEG bytes, a profile version, and busy, error and feedback values.
 */
package app.feature.settings

import app.core.ui.PresentedError

data class ProfileSettingsEditUiState(
    val nickname: String = "",
    val bio: String = "",
    val role: String = "",
    val birthYear: Int? = null,
    val avatarType: String = "preset",
    val avatarKey: String? = null,
    val currentAvatarJpeg: ByteArray? = null,
    val pendingAvatarJpeg: ByteArray? = null,
    val profileVersion: Long = 0L,
    val busy: Boolean = false,
    val error: PresentedError? = null,
    val feedback: String? = null,
)
