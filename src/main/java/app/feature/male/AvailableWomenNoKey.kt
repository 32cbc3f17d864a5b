/*
 * Key function that returns null for every item, whatever its value.
 */
package app.feature.male

internal object AvailableWomenNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
