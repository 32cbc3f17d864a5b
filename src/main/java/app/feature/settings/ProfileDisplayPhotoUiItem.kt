/*
 * One profile photo's review state, sort order and JPEG bytes.
 */
package app.feature.settings

/**
 * The generated equals compares jpegBytes by array reference, not by contents.
 */
data class ProfileDisplayPhotoUiItem(
    val photoId: Long,
    val sortOrder: Int,
    val reviewStatus: String,
    val reviewReason: String?,
    val isCover: Boolean,
    val jpegBytes: ByteArray,
)
