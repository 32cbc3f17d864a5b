/*
 * Groups the text labels for wallet actions as RowScope Compose lambdas, each a single Text with
 * fixed wording. Colors come from the settings palette: ink for ordinary actions, violet for
 * retry, and muted at 13.sp for the secondary ledger and support links.
 */
package app.feature.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import app.feature.settings.settingsInk
import app.feature.settings.settingsMuted
import app.feature.settings.settingsViolet

object WalletScreenLabels {
    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text("‹", color = settingsInk, fontSize = 30.sp)
    }
    /**
     * No color is passed, so the Text takes the content color of whatever holds it, such as a
     * button's.
     */
    internal val refreshStatusLabel: @Composable RowScope.() -> Unit = {
        Text("刷新状态", fontWeight = FontWeight.Bold)
    }
    internal val backToWalletLabel: @Composable RowScope.() -> Unit = {
        Text("返回钱包", color = settingsInk)
    }
    internal val supportLabel: @Composable RowScope.() -> Unit = {
        Text("帮助与客服", color = settingsInk)
    }
    internal val ledgerLabel: @Composable RowScope.() -> Unit = {
        Text("查看账单", color = settingsInk)
    }
    internal val mutedLedgerLabel: @Composable RowScope.() -> Unit = {
        Text("查看账单", color = settingsMuted, fontSize = 13.sp)
    }
    /**
     * These are the same strings as ledgerLabel and supportLabel, but muted and at 13.sp. Merging
     * the pairs would change how one of the two places looks.
     */
    internal val mutedSupportLabel: @Composable RowScope.() -> Unit = {
        Text("帮助与客服", color = settingsMuted, fontSize = 13.sp)
    }
    /**
     * Matches LedgerScreenLabels.retryLabel exactly in wording, color and weight.
     */
    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text("重试", color = settingsViolet, fontWeight = FontWeight.Bold)
    }
}
