/*
 * Files a billing ticket, sending type as issueType and callId as callSessionId; the order and
 * call ids may be null.
 */
package app.core.network

suspend fun WalletSafetyApi.createBillingTicket(
    type: String,
    orderId: Long?,
    callId: Long?,
    description: String
): ApiEnvelope<CreateBillingTicketData> =
    createTicket(CreateBillingTicketBody(issueType = type, orderId = orderId, callSessionId = callId, description = description))
