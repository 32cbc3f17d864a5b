/*
 * Maps an index to key(items[index]), so an item-based key function can serve index-based callers.
 */
package app.feature.settings

internal class DisplayPhotoKeyLookup(
    private val key: (item: Any) -> Any,
    private val items: List<ProfileDisplayPhotoUiItem>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
