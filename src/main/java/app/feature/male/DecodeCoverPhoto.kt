/*
 * Decodes cover photo bytes into a Compose ImageBitmap.
 */
package app.feature.male

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

private class DecodeCoverPhoto(private val photoBytes: ByteArray?) {
    suspend operator fun invoke(): ImageBitmap? {
        // Null bytes, or bytes that BitmapFactory cannot decode, yield null instead of a bitmap.
        val bytes = photoBytes ?: return null
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
    }
}
