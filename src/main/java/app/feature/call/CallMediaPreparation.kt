/*
 * Requests the microphone permission, and also the camera permission for "video", once for each
 * pending preparation token. It then reports that token along with whether every permission it
 * needed was granted. The token and media type are saved before launching, so the result callback
 * can match the request even after the activity is recreated.
 */
package app.feature.call

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable

@Composable
fun CallMediaPreparation(
    state: CallMediaPreparationUiState?,
    onResult: (String, Boolean) -> Unit,
) {
    // Holds the token of the request in flight; while it is non-null, the effect will not launch a
    // second request.
    val launchedToken = rememberSaveable { mutableStateOf<String?>(null) }
    val launchedMedia = rememberSaveable { mutableStateOf<String?>(null) }
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
    ) { results ->
        val token = launchedToken.value
        val mediaType = launchedMedia.value
        // Clearing both values changes a key of the effect, which launches again if state is still
        // non-null.
        launchedToken.value = null
        launchedMedia.value = null
        if (token != null) {
            // Audio must be granted; camera counts only for "video". For example, audio granted
            // and camera denied gives true for audio calls but false for video calls.
            onResult(
                token,
                results[Manifest.permission.RECORD_AUDIO] == true &&
                    (mediaType != "video" || results[Manifest.permission.CAMERA] == true),
            )
        }
    }
    LaunchedEffect(state?.token, launchedToken.value) {
        if (state != null && launchedToken.value == null) {
            launchedToken.value = state.token
            launchedMedia.value = state.mediaType
            val permissions = if (state.mediaType == "video") {
                arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
            } else {
                arrayOf(Manifest.permission.RECORD_AUDIO)
            }
            launcher.launch(permissions)
        }
    }
}
