/*
 * Immutable snapshot of the review status screen's state, changed by copying it with new field
 * values.
 */
package app.feature.profile

import app.core.network.CapabilitiesData
import app.core.ui.PresentedError

data class ReviewStatusUiState(
    val reviewStatus: String = "error",
    val rejectedFields: List<String> = emptyList(),
    val reviewReason: String? = null,
    val moderationMode: String = "",
    val capabilities: CapabilitiesData? = null,
    val busy: Boolean = false,
    val error: PresentedError? = null
)
