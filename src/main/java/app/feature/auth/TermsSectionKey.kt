/*
 * Turns a key function of (index, section) into a key lookup by index alone.
 */
package app.feature.auth

internal class TermsSectionKey(
    private val key: (Int, TermsSection) -> Any,
    private val items: List<TermsSection>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
