/*
 * Groups the texts, accent colour and button mode used to present one presence state.
 */
package app.feature.female

import androidx.compose.ui.graphics.Color

internal data class FemalePresencePresentation(
        val badge: String,
        val title: String,
        val description: String,
        val buttonLabel: String,
        val accent: Color,
        val buttonMode: FemalePresenceButtonMode
)
