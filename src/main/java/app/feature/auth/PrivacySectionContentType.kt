package app.feature.auth

internal class PrivacySectionContentType(private val items: List<PrivacySection>) : (Int) -> Any? {
    /**
     * Always yields null, though an out-of-range index still throws first.
     */
    override fun invoke(index: Int): Any? = items[index].let { null }
}
