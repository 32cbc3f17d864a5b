/*
 * Fills a load-more row: a small violet spinner while the ledger state is busy, otherwise a bold
 * label.
 */
package app.feature.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.feature.settings.settingsViolet

@Composable
fun RowScope.LedgerLoadMoreContent(state: LedgerUiState) {
    // Only the single busy flag is checked, so the spinner shows for any busy state, not just a
    // load-more request.
    if (state.busy) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
            color = settingsViolet,
        )
    } else {
        Text("加载更多", fontWeight = FontWeight.SemiBold)
    }
}
