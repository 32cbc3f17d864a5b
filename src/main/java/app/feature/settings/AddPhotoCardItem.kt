/*
 * Draws the add-photo grid cell: the card is enabled only while state is not busy, and tapping it
 * opens the system photo picker.
 */
package app.feature.settings

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyGridItemScope.AddPhotoCardItem(
    state: ProfileDisplayPhotosUiState,
    picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>
) {
    AddPhotoCard(!state.busy, {
        // The ImageOnly request limits picking to images. The chosen Uri, or null, goes to the
        // launcher's result callback.
        picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    })
}
