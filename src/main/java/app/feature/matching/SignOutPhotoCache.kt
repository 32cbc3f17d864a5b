package app.feature.matching

private fun MatchingCoordinator.signOutPhotoCache() {
    // Empties the whole cache, so nothing cached before sign-out is served afterwards.
    photoCache.clear()
}
