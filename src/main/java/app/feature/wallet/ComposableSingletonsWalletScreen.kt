package app.feature.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import app.feature.settings.settingsInk
import app.feature.settings.settingsMuted
import app.feature.settings.settingsViolet

/**
 * Each label here is built once and shared by every call site, because its content never varies.
 */
object ComposableSingletonsWalletScreen {
    internal val lambda_1: @Composable RowScope.() -> Unit = { // WalletScreen.kt:204
        Text("‹", color = settingsInk, fontSize = 30.sp)
    }
    /**
     * With no colour given, Text falls back to the current LocalContentColor from the surrounding
     * container.
     */
    internal val lambda_2: @Composable RowScope.() -> Unit = { // WalletScreen.kt:506
        Text("刷新状态", fontWeight = FontWeight.Bold)
    }
    internal val lambda_3: @Composable RowScope.() -> Unit = { // WalletScreen.kt:529
        Text("返回钱包", color = settingsInk)
    }
    internal val lambda_4: @Composable RowScope.() -> Unit = { // WalletScreen.kt:541
        Text("帮助与客服", color = settingsInk)
    }
    internal val lambda_5: @Composable RowScope.() -> Unit = { // WalletScreen.kt:553
        Text("查看账单", color = settingsInk)
    }
    internal val lambda_6: @Composable RowScope.() -> Unit = { // WalletScreen.kt:579
        Text("查看账单", color = settingsMuted, fontSize = 13.sp)
    }
    /**
     * These are the same strings as lambda_5 and lambda_4, but muted and at 13.sp. Merging the
     * pairs would change how one of the two places looks.
     */
    internal val lambda_7: @Composable RowScope.() -> Unit = { // WalletScreen.kt:581
        Text("帮助与客服", color = settingsMuted, fontSize = 13.sp)
    }
    internal val lambda_8: @Composable RowScope.() -> Unit = { // WalletScreen.kt:617
        Text("重试", color = settingsViolet, fontWeight = FontWeight.Bold)
    }
}
