/*
 * Holds no state; each invocation fetches call preparation context from the given
 * CommunicationApi.
 */
package app.core.network

internal class PreparationContextRequest :
    suspend (CommunicationApi) -> ApiEnvelope<CallPreparationContextData> {
    override suspend fun invoke(api: CommunicationApi): ApiEnvelope<CallPreparationContextData> =
        api.preparationContext()
}
