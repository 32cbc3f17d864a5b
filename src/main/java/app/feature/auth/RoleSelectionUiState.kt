/*
 * Immutable state for RoleSelectionScreen; defaults mean no selection, unlocked, no dialog, idle,
 * no error.
 */
package app.feature.auth

import app.core.ui.PresentedError

data class RoleSelectionUiState(val selectedRole: String? = null, val roleLocked: Boolean = false, val showConfirmation: Boolean = false, val busy: Boolean = false, val error: PresentedError? = null)
