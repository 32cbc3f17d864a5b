/*
 * A Function1 that ignores its argument and always returns null.
 */
package app.feature.settings

internal object DefaultItemKey : Function1<Any?, Any?> {
    override fun invoke(index: Any?): Any? = null
}
