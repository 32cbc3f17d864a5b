/*
 * Stores a successful cover photo download under cover512; any result other than Success makes the
 * cast throw.
 */
package app.feature.matching

import app.core.network.ApiResult
import app.core.network.AvailableWomanData

internal fun MatchingCoordinator.cacheCoverPhoto(
    scope: String,
    woman: AvailableWomanData,
    result: ApiResult<ByteArray>
) {
    photoCache.put(scope, woman.coverPhotoId, "cover512", (result as ApiResult.Success).data)
}
