package app.feature.profile

/** Maps an item index to the content type of that item */
internal class ItemContentTypeSelector<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        // Index must lie within items. The returned content type may be null.
        return contentType(items[index])
    }
}
