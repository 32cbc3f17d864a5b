/*
 * Prepares the image at uri on Dispatchers.IO. On success it dispatches the bytes as
 * AvatarSelected; on failure it logs and sets avatarPrepareError's text.
 */
package app.feature.profile

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickAvatar(
    context: Context,
    uri: Uri,
    onProfileAction: (ProfileEditScreenAction) -> Unit,
    avatarPrepareError: MutableState<String>,
) {
    val result = withContext(Dispatchers.IO) { prepareAvatarResult(context, uri) }
    result.onSuccess { bytes ->
        onProfileAction(ProfileEditScreenAction.AvatarSelected(bytes))
    }
    // Failures never propagate from here, because prepareAvatarResult turns any Throwable into
    // this branch.
    result.onFailure { error ->
        Log.w("VeyaAvatar", "avatar prepare failed: ${error::class.java.simpleName}: ${error.message}")
        avatarPrepareError.value = "这张图片暂时无法使用，请换一张清晰照片。"
    }
}
