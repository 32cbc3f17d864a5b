/*
 * Holds the photo screen's state: the photo items, a cap that defaults to six, a busy flag, and
 * optional error and feedback.
 */
package app.feature.settings

import app.core.ui.PresentedError

data class ProfileDisplayPhotosUiState(
    val photos: List<ProfileDisplayPhotoUiItem> = emptyList(),
    val maxPhotos: Int = 6,
    val busy: Boolean = false,
    val error: PresentedError? = null,
    val feedback: String? = null,
)
