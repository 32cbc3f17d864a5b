/*
 * Stores a successful profile photo under detail1280; other results make the cast throw.
 */
package app.feature.matching

import app.core.network.ApiResult

internal fun MatchingCoordinator.storeProfilePhoto(
    scope: String,
    photoId: Long,
    result: ApiResult<ByteArray>
) {
    photoCache.put(scope, photoId, "detail1280", (result as ApiResult.Success).data)
}
