/*
 * Suspend function object that encodes the captured bitmap to JPEG bytes through
 * VideoSnapshotJpegEncoder.
 */
package app.feature.chat

import android.graphics.Bitmap

import app.feature.call.VideoSnapshotJpegEncoder

internal class VideoSnapshotJpegBytes(private val bitmap: Bitmap) {
    suspend operator fun invoke(): ByteArray = VideoSnapshotJpegEncoder.encode(bitmap)
}
