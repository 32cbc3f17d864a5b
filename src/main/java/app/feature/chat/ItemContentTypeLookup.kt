package app.feature.chat

import app.core.network.ConversationListItemData

/** Maps a list index to the content type of the item at that index. */
class ItemContentTypeLookup(
    private val contentType: (ConversationListItemData) -> Any?,
    private val items: List<ConversationListItemData>,
) : (Int) -> Any? {
    /**
     * Throws on an index outside items, while a null content type is allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
