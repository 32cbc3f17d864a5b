/*
 * Turns raw photo bytes into a Compose image, giving null when bytes are absent or undecodable.
 */
package app.feature.male

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

internal fun decodePhotoBitmap(photoBytes: ByteArray?): ImageBitmap? =
    photoBytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
