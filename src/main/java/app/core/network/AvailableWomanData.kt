/*
 * Maps one JSON profile entry, renaming snake_case keys to camelCase properties; only the user id
 * and cover photo id are non-null with no default.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Presence, invite flag, conversation id, source type and material batch fall back to defaults
 * such as offline and registered_user when the constructor omits them.
 */
@JsonClass(generateAdapter = false)
data class AvailableWomanData(
    @Json(name = "user_id") val userId: Long,
    val nickname: String?,
    @Json(name = "cover_photo_id") val coverPhotoId: Long,
    @Json(name = "birth_year") val birthYear: Int?,
    @Json(name = "city_code") val cityCode: String?,
    val bio: String?,
    @Json(name = "presence_status") val presenceStatus: String = "offline",
    @Json(name = "can_invite") val canInvite: Boolean = false,
    @Json(name = "conversation_id") val conversationId: Long? = null,
    @Json(name = "source_type") val sourceType: String = "registered_user",
    @Json(name = "material_batch") val materialBatch: String? = null,
)
