/*
 * Holds the immutable state of a female profile screen, changed by copying with new values. Every
 * field has a default, so a fresh instance means nothing is loaded.
 */
package app.feature.male

import app.core.network.FemalePublicProfileData
import app.core.ui.PresentedError

/**
 * Photo bytes are keyed by a `Long` id, and `photoFinished` holds the ids in a set.
 */
data class FemaleProfileUiState(
    val femaleId: Long? = null,
    val listVersion: String = "",
    val profile: FemalePublicProfileData? = null,
    val presenceVersion: Long? = null,
    val eligibleHint: String? = null,
    val presenceStatus: String = "offline",
    val canInvite: Boolean = false,
    val conversationId: Long? = null,
    val photoBytes: Map<Long, ByteArray> = emptyMap(),
    val photoFinished: Set<Long> = emptySet(),
    val availabilityMessage: String? = null,
    val busy: Boolean = false,
    val error: PresentedError? = null,
)
