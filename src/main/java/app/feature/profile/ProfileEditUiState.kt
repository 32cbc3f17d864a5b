/*
 * Profile edit screen state with a default for every field; the generated equals compares
 * avatarPreviewJpeg by array reference, not content.
 */
package app.feature.profile

import app.core.ui.PresentedError

data class ProfileEditUiState(
    val draft: ProfileDraft = ProfileDraft(),
    val storageMode: String = "",
    val identityLoading: Boolean = false,
    val avatarPreviewJpeg: ByteArray? = null,
    val avatarUploading: Boolean = false,
    val avatarUploadNeedsRetry: Boolean = false,
    val busy: Boolean = false,
    val error: PresentedError? = null,
)
