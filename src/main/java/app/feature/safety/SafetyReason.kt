package app.feature.safety

/**
 * Pairs a reason code with its display label.
 */
internal data class SafetyReason(val code: String, val label: String)
