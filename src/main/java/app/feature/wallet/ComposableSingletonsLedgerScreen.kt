package app.feature.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import app.feature.settings.settingsInk
import app.feature.settings.settingsViolet

/**
 * Each lambda holds only fixed text and styling, so one shared instance serves every caller and
 * keeps the same identity across recompositions.
 */
object ComposableSingletonsLedgerScreen {
    /**
     * Colours come from the settings palette, so changing a value there also restyles these ledger
     * labels.
     */
    internal val lambda_1: @Composable RowScope.() -> Unit = { // LedgerScreen.kt:197
        Text("账单有疑问？帮助与客服", color = settingsViolet, fontWeight = FontWeight.SemiBold)
    }
    internal val lambda_2: @Composable RowScope.() -> Unit = { // LedgerScreen.kt:219
        Text("‹", color = settingsInk, fontSize = 30.sp)
    }
    internal val lambda_3: @Composable RowScope.() -> Unit = { // LedgerScreen.kt:387
        Text("对此笔充值有疑问", color = settingsViolet, fontWeight = FontWeight.SemiBold)
    }
    internal val lambda_4: @Composable RowScope.() -> Unit = { // LedgerScreen.kt:568
        Text("重试", color = settingsViolet, fontWeight = FontWeight.Bold)
    }
}
