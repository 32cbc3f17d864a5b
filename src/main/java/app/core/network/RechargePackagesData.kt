/*
 * Models a recharge packages response: the package list plus its version, payment notice and
 * payment mode strings.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class RechargePackagesData(
    @Json(name = "packages") val packages: List<RechargePackageData>,
    @Json(name = "package_version") val packageVersion: String,
    @Json(name = "payment_notice") val paymentNotice: String,
    @Json(name = "payment_mode") val paymentMode: String,
)
