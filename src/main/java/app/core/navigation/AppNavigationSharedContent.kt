/*
 * Holds two reusable composable lambdas as plain JVM fields, through @JvmField. One is a
 * navigation destination body that ignores its back-stack entry and shows LoadingScreen. The other
 * is a fixed row label.
 */
package app.core.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

internal object AppNavigationSharedContent {
    @JvmField
    val loadingRoute: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        LoadingScreen()
    }

    @JvmField
    val backToLoginLabel: @Composable RowScope.() -> Unit = {
        Text(text = "\u8fd4\u56de\u767b\u5f55")
    }
}
