/*
 * Request body holding only the confirmation token needed to unblock.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class UnblockBody(
    @Json(name = "confirmation_token") val confirmationToken: String,
)
