package app.feature.profile

/** Default content type selector — null for every item */
internal object NullContentTypeSelector : (Any?) -> Any? {
    override operator fun invoke(item: Any?): Any? {
        // A null content type places every item in one shared reuse pool.
        return null
    }
}
