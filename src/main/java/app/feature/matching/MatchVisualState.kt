package app.feature.matching

/**
 * Visual state of the matching flow.
 */
private enum class MatchVisualState { SEARCHING, OFFERING, MATCHED, MISSED, CANCELLED, ERROR }
