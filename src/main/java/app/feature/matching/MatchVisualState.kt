package app.feature.matching

/**
 * Visual state of the matching flow.
 */
internal enum class MatchVisualState { SEARCHING, OFFERING, MATCHED, MISSED, CANCELLED, ERROR }
