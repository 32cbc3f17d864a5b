package app.feature.call

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** How often a video call is sampled for moderation; the server raises it to ELEVATED. */
enum class VideoSnapshotSamplingMode { NORMAL, ELEVATED }

/** The wait before the next moderation snapshot: 20 s normally, 10 s when elevated. */
class VideoSnapshotSchedulePolicy {
    fun nextDelayMillis(mode: VideoSnapshotSamplingMode): Long =
        (if (mode == VideoSnapshotSamplingMode.ELEVATED) ELEVATED_SECONDS else NORMAL_SECONDS) * 1000L

    companion object {
        const val NORMAL_SECONDS = 20L
        const val ELEVATED_SECONDS = 10L
    }
}

/** Scales a captured frame to at most 480 px on its longer edge and encodes it as JPEG. */
object VideoSnapshotJpegEncoder {
    private const val MAX_EDGE_PX = 480
    private const val JPEG_QUALITY = 70

    suspend fun encode(bitmap: Bitmap): ByteArray = withContext(Dispatchers.Default) {
        val scale = MAX_EDGE_PX.toFloat() / maxOf(bitmap.width, bitmap.height)
        val scaled = if (scale < 1f) {
            Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true)
        } else {
            bitmap
        }
        ByteArrayOutputStream().use { out ->
            check(scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) { "jpeg encoding failed" }
            out.toByteArray()
        }
    }
}
