/*
 * Returns the cached detail1280 bytes for one profile photo id.
 */
package app.feature.matching

internal fun MatchingCoordinator.lookupProfilePhoto(scope: String, photoId: Long): ByteArray? {
    return photoCache.get(scope, photoId, "detail1280")
}
