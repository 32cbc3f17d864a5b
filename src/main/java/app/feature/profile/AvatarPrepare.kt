package app.feature.profile

import android.content.Context
import android.net.Uri

/** Wraps [prepareAvatarJpeg] in a [Result], catching any failure. */
internal suspend fun prepareAvatarResult(context: Context, uri: Uri): Result<ByteArray> = try {
    // Throwable is caught, so cancellation and Errors also become failures.
    Result.success(prepareAvatarJpeg(context, uri))
} catch (e: Throwable) {
    Result.failure(e)
}
