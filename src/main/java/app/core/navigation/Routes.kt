/*
 * Constant route strings for navigation, each under an authorized, admission or legal path prefix.
 * Because they are const val, they are inlined at compile time and can be used in when branches.
 */
package app.core.navigation

internal object Routes {
    const val FEMALE_BOUNDARY = "authorized/female-entry-locked"
    const val MALE_BOUNDARY = "authorized/male-entry-locked"
    const val RESTRICTED = "authorized/restricted"
    const val LOGIN = "admission/login"
    const val LOADING = "admission/loading"
    const val AGREEMENT = "admission/agreement"
    const val ROLE = "admission/role"
    const val PROFILE = "admission/profile"
    const val REVIEW = "admission/review"
    const val GLOBAL_TERMS = "legal/global-terms"
    const val GLOBAL_PRIVACY = "legal/global-privacy"
}
