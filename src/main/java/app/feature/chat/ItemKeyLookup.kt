package app.feature.chat

import app.core.network.ConversationListItemData

/** Maps a list index to the key of the item at that index. */
class ItemKeyLookup(
    private val key: (ConversationListItemData) -> Any,
    private val items: List<ConversationListItemData>,
) : (Int) -> Any {
    /**
     * Throws on an index outside items, and the key given to the list must be unique per item.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
