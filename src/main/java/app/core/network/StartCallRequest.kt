/*
 * Starts a call for a quote: quoteId goes into the request body, while key is passed beside it as
 * its own argument.
 */
package app.core.network

internal class StartCallRequest(
    private val quoteId: Long,
    private val key: String,
) : suspend (CommunicationApi) -> ApiEnvelope<StartCallData> {
    override suspend fun invoke(api: CommunicationApi): ApiEnvelope<StartCallData> =
        api.startCall(
            body = StartCallBody(quoteId = quoteId),
            key = key,
        )
}
