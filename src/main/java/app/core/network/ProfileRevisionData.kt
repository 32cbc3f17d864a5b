/*
 * Keeps editable_profile as an untyped map, where Moshi reads any number as Double, beside a
 * resubmit_allowed flag.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ProfileRevisionData(
    @Json(name = "editable_profile") val editableProfile: Map<String, Any?>,
    @Json(name = "resubmit_allowed") val resubmitAllowed: Boolean,
)
