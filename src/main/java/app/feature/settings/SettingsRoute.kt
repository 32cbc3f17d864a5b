package app.feature.settings

/** Settings and support tabs and detail routes. */
enum class SettingsRoute {
    WALLET,
    LEDGER,
    /**
     * SettingsCoordinatorUiState uses SETTINGS as the default for both route and returnRoute.
     */
    SETTINGS,
    PROFILE_EDIT,
    PROFILE_PHOTOS,
    BLOCKED_USERS,
    SAFETY,
    SUPPORT,
}
