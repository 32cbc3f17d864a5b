package app.feature.safety

/**
 * Pairs a reason code with its display label. Visible only within this file.
 */
private data class SafetyReason(val code: String, val label: String)
