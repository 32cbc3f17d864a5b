package app.feature.profile

/** Key selector for stable item identity across recompositions */
internal class ItemKeySelector<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        // Index must lie within items. Keys must stay unique per item.
        return key(items[index])
    }
}
