/*
 * Moshi request body for a recharge order that identifies the package by ID and version, plus the
 * channel.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class CreateRechargeOrderBody(
    @Json(name = "package_id") val packageId: Long,
    @Json(name = "package_version") val packageVersion: String,
    @Json(name = "channel") val channel: String,
)
