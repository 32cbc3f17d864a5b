/*
 * Builds the shared frame for an admission page inside a full-screen Surface. One scrolling column
 * is inset from the system bars and holds fixed header items above the caller's content.
 */
package app.core.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The admission pages' frame: title ([state]), summary, a progress bar while busy, the presented
 * error with its recovery button, then the page's own content.
 */
@Composable
fun AdmissionScaffold(
    state: String,
    summary: String,
    busy: Boolean,
    error: PresentedError?,
    onRetry: (() -> Unit)?,
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(Modifier.fillMaxSize()) {
        // Scroll comes after safeDrawingPadding, so the insets stay put while the inner 24 dp
        // padding scrolls with the content.
        Column(
            modifier = Modifier
                .safeDrawingPadding()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(state, style = MaterialTheme.typography.headlineSmall)
            Text(summary, style = MaterialTheme.typography.bodyMedium)
            // The bar takes a slot only while busy, so the items below move down when it appears.
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            // A null error draws nothing, and the button appears only when the error has a
            // recovery label and onRetry is given.
            ErrorBanner(error, onRetry)
            // Runs in this ColumnScope, so the caller's children get the same 12 dp spacing and
            // scroll.
            content()
        }
    }
}
