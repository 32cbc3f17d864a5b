/*
 * Models the JSON wrapper around a response: code, message, success flag, optional error code,
 * request id, server time and a nullable payload.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ApiEnvelope<T>(
    val code: String,
    val message: String,
    val data: T?,
    @Json(name = "request_id") val requestId: String,
    @Json(name = "server_time") val serverTime: String,
    val success: Boolean,
    @Json(name = "error_code") val errorCode: String?,
)
