/*
 * Request body holding one confirmation token, written under the confirmation_token key.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class CancelDeletionBody(
    @Json(name = "confirmation_token") val confirmationToken: String
)
