package app.feature.chat

// Content type of each timeline item: the item is looked up, but no type is given.
internal class TimelineContentTypeLookup(
    private val items: List<ChatTimelineItem>,
) : (Int) -> Any? {
    /**
     * An out-of-range index throws here rather than returning null.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
