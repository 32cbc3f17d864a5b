/*
 * Phases a continuation lease moves through by token-checked transitions.
 */
package app.feature.call

enum class CallContinuationPhase {
    CHECKING,
    WAITING_MEDIA,
    STARTING_SERVICE,
    PROMPT,
    SETTINGS,
    RESUMING,
    DISPATCHING
}
