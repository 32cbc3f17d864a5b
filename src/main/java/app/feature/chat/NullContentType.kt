package app.feature.chat

/** Default content type for list items: always null. */
object NullContentType : (Any?) -> Any? {
    /**
     * Returning null puts every item into the same content type.
     */
    override fun invoke(item: Any?): Any? = null
}
