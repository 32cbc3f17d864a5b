/*
 * Actions a match offer screen can send; Accept and Reject carry the offer id they target.
 */
package app.feature.matching

sealed interface MatchOfferScreenAction {
    data object Refresh : MatchOfferScreenAction
    data object Retry : MatchOfferScreenAction
    data class Accept(val offerId: Long) : MatchOfferScreenAction
    data class Reject(val offerId: Long) : MatchOfferScreenAction
    data object Dismiss : MatchOfferScreenAction
}
