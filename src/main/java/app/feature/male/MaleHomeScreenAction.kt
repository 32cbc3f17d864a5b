/*
 * Lists the closed set of home screen actions; each is an argument-free object, so each has
 * exactly one instance.
 */
package app.feature.male

sealed interface MaleHomeScreenAction {
    data object OpenWallet : MaleHomeScreenAction
    data object OpenWomen : MaleHomeScreenAction
    data object RandomMatch : MaleHomeScreenAction
    data object OpenConversations : MaleHomeScreenAction
    data object OpenSettings : MaleHomeScreenAction
    data object Refresh : MaleHomeScreenAction
    data object SwitchAccount : MaleHomeScreenAction
}
