/*
 * Pairs a request token with its media type; "video" also requests the camera.
 */
package app.feature.call

data class CallMediaPreparationUiState(
    val token: String,
    val mediaType: String,
)
