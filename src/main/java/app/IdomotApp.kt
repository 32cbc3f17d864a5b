/*
 * Sets up the Material 3 theme once at the root, so every screen under the navigation graph reads
 * these colors through MaterialTheme.
 */
package app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import app.core.navigation.AppNavigation

/** The app's root: the navigation graph in the app's violet-on-cream theme. */
@Composable
fun IdomotApp() {
    // Colors not named here keep lightColorScheme's defaults.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Color(0xFF6558E8),
            primaryContainer = Color(0xFFEEECFF),
            background = Color(0xFFF7F6F3),
            surface = Color(0xFFFFFFFF),
        ),
    ) {
        AppNavigation()
    }
}
