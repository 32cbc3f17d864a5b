/*
 * User intents from the safety action form: going back, choosing a type, each field edit carrying
 * the field's full new text, and submitting.
 */
package app.feature.safety

sealed interface SafetyActionScreenAction {
    data object Back : SafetyActionScreenAction
    data class SelectType(val value: String) : SafetyActionScreenAction
    data class ReasonChanged(val value: String) : SafetyActionScreenAction
    data class DescriptionChanged(val value: String) : SafetyActionScreenAction
    data class EvidenceChanged(val value: String) : SafetyActionScreenAction
    data class ConfirmationChanged(val value: String) : SafetyActionScreenAction
    data object Submit : SafetyActionScreenAction
}
