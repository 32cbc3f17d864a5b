/*
 * Runs prepareDisplayPhotoJpeg on the IO dispatcher. It wraps the returned bytes, or any thrown
 * exception, in a Result.
 */
package app.feature.settings

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun preparePhotoJpegResult(context: Context, uri: Uri): Result<ByteArray> = withContext(Dispatchers.IO) {
    runCatching { prepareDisplayPhotoJpeg(context, uri) }
}
