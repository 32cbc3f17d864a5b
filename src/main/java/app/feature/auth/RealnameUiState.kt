/*
 * Immutable snapshot of a real-name verification form: user input, consent, verification progress,
 * busy flag and error.
 */
package app.feature.auth

import app.core.ui.PresentedError

/**
 * Defaults describe an untouched form with no verification ID yet.
 */
data class RealnameUiState(
    val legalName: String = "",
    val idNumber: String = "",
    val consentChecked: Boolean = false,
    val verificationId: Long? = null,
    val verificationStatus: String = "not_started",
    val adultStatus: String = "unknown",
    val providerMode: String = "",
    val busy: Boolean = false,
    val error: PresentedError? = null,
)
