/*
 * Holds a female profile response: the public profile plus presence status, presence version,
 * eligibility hint, invite permission and an optional conversation id.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only the last three fields have defaults, used when their keys are absent, and the other three
 * must be sent.
 */
@JsonClass(generateAdapter = false)
data class FemaleProfileData(
    @Json(name = "female_profile")
    val femaleProfile: FemalePublicProfileData,
    @Json(name = "presence_version")
    val presenceVersion: Long,
    @Json(name = "eligible_hint")
    val eligibleHint: String,
    @Json(name = "presence_status")
    val presenceStatus: String = "offline",
    @Json(name = "can_invite")
    val canInvite: Boolean = false,
    @Json(name = "conversation_id")
    val conversationId: Long? = null,
)
