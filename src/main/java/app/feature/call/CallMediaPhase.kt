/*
 * Media connection states of a call, from joining through to failure.
 */
package app.feature.call

enum class CallMediaPhase {
    JOINING,
    CONNECTED,
    RECONNECTING,
    FAILED
}
