/*
 * Immutable snapshot of the available women list: loaded items, a nullable next cursor, version
 * and revision values, cover photo bytes by Long key, and busy and error flags.
 */
package app.feature.male

import app.core.network.AvailableWomanData
import app.core.ui.PresentedError

/**
 * Every field has a default, so AvailableWomenUiState() is an empty, idle state with no error.
 */
public data class AvailableWomenUiState(
    val items: List<AvailableWomanData> = emptyList(),
    val nextCursor: String? = null,
    val listVersion: String = "",
    val revision: Long = 0,
    val coverPhotoBytes: Map<Long, ByteArray> = emptyMap(),
    val coverPhotoFinished: Set<Long> = emptySet(),
    val busy: Boolean = false,
    val error: PresentedError? = null,
)
