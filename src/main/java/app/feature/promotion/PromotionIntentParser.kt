/*
 * Turns a view intent into a launch request only when its URI matches the contract exactly,
 * returning null at the first mismatch.
 */
package app.feature.promotion

import android.content.Intent

object PromotionIntentParser {
    fun parse(intent: Intent?): PromotionIntentLaunchRequest? {
        if (intent?.action != PromotionIntentContract.ACTION) return null
        val uri = intent?.data ?: return null
        if (!uri.isHierarchical) return null
        if (
            uri.scheme != PromotionIntentContract.SCHEME ||
            uri.host != PromotionIntentContract.HOST ||
            uri.path != PromotionIntentContract.PATH ||
            uri.userInfo != null ||
            uri.port != -1 ||
            uri.fragment != null
        ) {
            return null
        }
        // The parameter names must be exactly {handoff}, so "?handoff=x&ref=y" fails here.
        // "?handoff=x&handoff=y" passes this check but fails the single-value check below.
        if (uri.queryParameterNames != setOf(PromotionIntentContract.HANDOFF_QUERY_PARAMETER)) return null
        val tokens = uri.getQueryParameters(PromotionIntentContract.HANDOFF_QUERY_PARAMETER)
        if (tokens.size != 1) return null
        val token = tokens.single()
        if (!PromotionIntentContract.isValidHandoffToken(token)) return null
        return PromotionIntentLaunchRequest(token)
    }
}
