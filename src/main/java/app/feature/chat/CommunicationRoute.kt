/*
 * Lists the screens and call stages that the communication feature can show.
 */
package app.feature.chat

enum class CommunicationRoute {
    CONVERSATIONS,
    CHAT,
    CALL_CONFIRM,
    INCOMING_CALL,
    VOICE_CALL,
    VIDEO_CALL,
    CALL_RESULT
}
