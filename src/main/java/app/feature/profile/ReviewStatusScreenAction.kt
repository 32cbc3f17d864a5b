/*
 * Closed set of singleton actions that the review status screen can emit.
 */
package app.feature.profile

sealed interface ReviewStatusScreenAction {
    data object Retry : ReviewStatusScreenAction
    data object Revise : ReviewStatusScreenAction
    data object Refresh : ReviewStatusScreenAction
    data object BackToProfile : ReviewStatusScreenAction
}
