/*
 * Renders the avatar button's label as a composable that takes the RowScope of its host button.
 * The text follows the upload and selection state, and the color follows the busy flag.
 */
package app.feature.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Label content for upload/replace avatar button in ProfileEditScreen */
internal class AvatarUploadLabel(
    private val state: ProfileEditUiState,
    private val customAvatarSelected: Boolean,
    private val busy: Boolean
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(
            text = if (state.avatarUploading) {
                "正在上传..."
            } else {
                // When no upload is running, a selected custom avatar gets the replace wording;
                // otherwise the upload wording shows.
                if (customAvatarSelected) "更换头像" else "上传头像"
            },
            color = if (busy) {
                VeyaQuiet
            } else {
                VeyaViolet
            },
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
