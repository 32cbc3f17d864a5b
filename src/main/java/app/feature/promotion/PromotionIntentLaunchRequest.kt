/*
 * Holds the handoff token taken from a parsed promotion launch intent.
 */
package app.feature.promotion

data class PromotionIntentLaunchRequest(val rawHandoffToken: String)
