/*
 * Immutable screen state whose defaults describe a blank, unchecked, idle screen without errors.
 */
package app.feature.auth

import app.core.ui.PresentedError

data class AgreementUiState(
    val agreementVersion: String = "",
    val privacyVersion: String = "",
    val checked: Boolean = false,
    val rejected: Boolean = false,
    val providerMode: String = "",
    val busy: Boolean = false,
    val error: PresentedError? = null,
)
