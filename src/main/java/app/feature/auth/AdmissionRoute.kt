/*
 * Enumerates every admission screen; the flow's state holds one as its current route.
 */
package app.feature.auth

enum class AdmissionRoute {
    LOADING,
    AGREEMENT,
    LOGIN,
    ROLE_SELECTION,
    PROFILE_EDIT,
    REVIEW_STATUS,
    MALE_ENTRY_BOUNDARY,
    FEMALE_ENTRY_BOUNDARY,
    RESTRICTED,
}
