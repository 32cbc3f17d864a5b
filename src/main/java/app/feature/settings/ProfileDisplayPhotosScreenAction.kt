/*
 * Closed set of screen actions: a new photo's JPEG bytes, deleting or choosing a cover by photo
 * id, retry, and back.
 */
package app.feature.settings

// Profile display photos screen user actions.
sealed interface ProfileDisplayPhotosScreenAction {
    /**
     * Data class equality compares this array by reference, so two actions holding identical bytes
     * are not equal.
     */
    data class AddPhoto(val jpegBytes: ByteArray) : ProfileDisplayPhotosScreenAction

    data class Delete(val photoId: Long) : ProfileDisplayPhotosScreenAction
    data class SetCover(val photoId: Long) : ProfileDisplayPhotosScreenAction
    data object Retry : ProfileDisplayPhotosScreenAction
    data object Back : ProfileDisplayPhotosScreenAction
}
