package app.feature.auth

internal class PrivacySectionKey(private val key: (Int, PrivacySection) -> Any, private val items: List<PrivacySection>) : (Int) -> Any {
    /**
     * The key comes from both the position and the section at it.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
