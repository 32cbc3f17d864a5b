/*
 * Moshi request body that reports a target user with a reason, a description and evidence
 * messages.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Attachments default to empty and the call session to null, but conversationId has no default and
 * must always be passed, even as null.
 */
@JsonClass(generateAdapter = false)
data class CreateReportBody(
    @Json(name = "action_request_id") val actionRequestId: String,
    @Json(name = "target_user_id") val targetUserId: Long,
    @Json(name = "reason_code") val reasonCode: String,
    @Json(name = "evidence_message_ids") val evidenceMessageIds: List<Long>,
    @Json(name = "attachment_ids") val attachmentIds: List<String> = emptyList(),
    @Json(name = "conversation_id") val conversationId: Long?,
    @Json(name = "call_session_id") val callSessionId: Long? = null,
    @Json(name = "description") val description: String,
)
