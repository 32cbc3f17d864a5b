/*
 * Content-type function that returns null for every section index.
 */
package app.feature.auth

internal class TermsSectionContentType(
    private val items: List<TermsSection>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside the list throws here before null is returned.
        items[index]
        return null
    }
}
