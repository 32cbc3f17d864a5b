/*
 * Defines the exact deep-link shape accepted for promotion handoffs and the token rule that both
 * the parser and the pending store check.
 */
package app.feature.promotion

import android.content.Intent

object PromotionIntentContract {
    const val SCHEME = "com.example.aisocial.promotion"
    const val HOST = "promotion"
    const val PATH = "/handoff"
    const val ACTION = Intent.ACTION_VIEW
    const val HANDOFF_QUERY_PARAMETER = "handoff"
    const val HANDOFF_TOKEN_LENGTH = 43

    /**
     * The pattern is anchored: exactly 43 characters, each a letter, digit, underscore or hyphen.
     */
    private val handoffTokenPattern = Regex("^[A-Za-z0-9_-]{$HANDOFF_TOKEN_LENGTH}$")

    fun isValidHandoffToken(raw: String?): Boolean =
        raw != null &&
            raw.length == HANDOFF_TOKEN_LENGTH &&
            handoffTokenPattern.matches(raw)
}
