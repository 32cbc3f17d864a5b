/*
 * Runs preparePhotoJpegResult for the picked image on the IO dispatcher. On success it clears
 * localError and sends the bytes as an AddPhoto action; on failure it only sets a fixed message
 * and sends no action.
 */
package app.feature.settings

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadPickedPhoto(
    context: Context,
    uri: Uri,
    onAction: (ProfileDisplayPhotosScreenAction) -> Unit,
    localError: androidx.compose.runtime.MutableState<String?>,
) {
    // withContext suspends until the work finishes, so the fold below runs back on the caller's
    // context and the state writes stay off the IO threads.
    val result = withContext(Dispatchers.IO) {
        preparePhotoJpegResult(context, uri)
    }
    result.fold(
        onSuccess = { bytes ->
            localError.value = null
            onAction(ProfileDisplayPhotosScreenAction.AddPhoto(bytes))
        },
        onFailure = {
            localError.value = "这张照片暂时无法使用，请换一张清晰的竖版照片。"
        },
    )
}
