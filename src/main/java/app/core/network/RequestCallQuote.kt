/*
 * Requests a call quote by wrapping the conversation id and call type in a body.
 */
package app.core.network

internal suspend fun requestCallQuote(api: CommunicationApi, conversationId: Long, callType: String): ApiEnvelope<CallQuoteData> = api.createCallQuote(CreateCallQuoteBody(conversationId, callType))
