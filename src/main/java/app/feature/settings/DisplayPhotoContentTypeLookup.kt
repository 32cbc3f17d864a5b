/*
 * Maps an index to contentType(items[index]). An index outside items throws.
 */
package app.feature.settings

internal class DisplayPhotoContentTypeLookup(
    private val contentType: (item: Any) -> Any,
    private val items: List<ProfileDisplayPhotoUiItem>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
