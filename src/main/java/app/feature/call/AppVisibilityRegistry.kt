/*
 * Process-wide foreground flag, set only through onForeground and onBackground and volatile so
 * other threads read the latest value.
 */
package app.feature.call

object AppVisibilityRegistry {
    @Volatile
    var foreground: Boolean = false
        private set

    fun onForeground() {
        foreground = true
    }

    fun onBackground() {
        foreground = false
    }
}
