/*
 * Moshi model of call-preparation context: a user id, an Int protocol version and a notification
 * prompt day string.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class CallPreparationContextData(
    @Json(name = "user_id")
    val userId: Long,
    @Json(name = "protocol_version")
    val protocolVersion: Int,
    @Json(name = "notification_prompt_day")
    val notificationPromptDay: String,
)
