package app.feature.promotion

/**
 * Pending attribution: сырой handoff token и момент его получения (epoch millis).
 */
data class PendingAttribution(
    val rawHandoffToken: String,
    val receivedAtEpochMillis: Long
)
