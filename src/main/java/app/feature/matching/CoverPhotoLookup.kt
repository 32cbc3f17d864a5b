/*
 * Returns the cached cover512 bytes for a woman's cover photo id.
 */
package app.feature.matching

import app.core.network.AvailableWomanData

internal fun MatchingCoordinator.lookupCoverPhoto(scope: String, woman: AvailableWomanData): ByteArray? {
    return photoCache.get(scope, woman.coverPhotoId, "cover512")
}
