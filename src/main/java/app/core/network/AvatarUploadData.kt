/*
 * Maps the JSON for an uploaded avatar file: its id, object reference, size in bytes and storage
 * mode, each declared non-null.
 */
package app.core.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AvatarUploadData(
    @Json(name = "avatar_file_id") val avatarFileId: String,
    @Json(name = "object_reference") val objectReference: String,
    @Json(name = "size_bytes") val sizeBytes: Long,
    @Json(name = "storage_mode") val storageMode: String,
)
