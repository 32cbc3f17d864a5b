/*
 * User intents from the available-women list: refresh, load more, back, and selecting an entry by
 * femaleId.
 */
package app.feature.male

sealed interface AvailableWomenScreenAction {
    data object Refresh : AvailableWomenScreenAction
    data object LoadMore : AvailableWomenScreenAction
    data object Back : AvailableWomenScreenAction
    data class Select(val femaleId: Long) : AvailableWomenScreenAction
}
