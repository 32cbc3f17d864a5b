/*
 * Lists call service phases in declaration order, from preparing through connected.
 */
package app.feature.call

internal enum class CallServicePhase {
    PREPARING,
    RINGING,
    CONNECTING,
    CONNECTED,
}
