/*
 * Turns a selected id into a Select action sent through onAction.
 */
package app.feature.male

internal class AvailableWomenSelectHandler(
    private val onAction: (AvailableWomenScreenAction) -> Unit,
) : (Long) -> Unit {
    override fun invoke(id: Long) {
        onAction(AvailableWomenScreenAction.Select(id))
    }
}
