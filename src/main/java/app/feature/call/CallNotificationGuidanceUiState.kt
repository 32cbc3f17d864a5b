/*
 * Holds a guidance token together with a visibility flag that defaults to shown.
 */
package app.feature.call

data class CallNotificationGuidanceUiState(
    val token: String,
    val visible: Boolean = true,
)
