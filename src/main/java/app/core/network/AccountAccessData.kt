/*
 * Account access response decoded from snake_case keys. Only restrictionReason may be null, and
 * nextRoute arrives as a plain string.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AccountAccessData(
    @Json(name = "account_status")
    val accountStatus: String,
    @Json(name = "restriction_reason")
    val restrictionReason: String?,
    @Json(name = "next_route")
    val nextRoute: String,
)
