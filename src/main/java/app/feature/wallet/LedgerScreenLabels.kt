/*
 * Defines four Compose content lambdas that each draw a single Text with fixed wording and a color
 * from the settings palette. Being RowScope extensions, they can be passed straight into
 * row-shaped content slots, such as a button's.
 */
package app.feature.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import app.feature.settings.settingsInk
import app.feature.settings.settingsViolet

object LedgerScreenLabels {
    internal val ledgerSupportLabel: @Composable RowScope.() -> Unit = {
        Text("账单有疑问？帮助与客服", color = settingsViolet, fontWeight = FontWeight.SemiBold)
    }
    /**
     * A lone chevron glyph enlarged to 30.sp serves as the back label; WalletScreenLabels holds an
     * identical copy.
     */
    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text("‹", color = settingsInk, fontSize = 30.sp)
    }
    internal val rechargeQuestionLabel: @Composable RowScope.() -> Unit = {
        Text("对此笔充值有疑问", color = settingsViolet, fontWeight = FontWeight.SemiBold)
    }
    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text("重试", color = settingsViolet, fontWeight = FontWeight.Bold)
    }
}
