/*
 * Holds credentials for a managed communication session, decoded by Moshi; userId is a String
 * here, unlike elsewhere, and expiresAt stays an unparsed string.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ManagedCommunicationSessionData(
    @param:Json(name = "provider_mode") val providerMode: String,
    @param:Json(name = "sdk_app_id") val sdkAppId: Int,
    @param:Json(name = "user_id") val userId: String,
    @param:Json(name = "user_sig") val userSig: String,
    @param:Json(name = "expires_at") val expiresAt: String,
)
