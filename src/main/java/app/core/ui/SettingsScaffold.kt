/*
 * Draws the shared settings-page frame and the error banner that AdmissionScaffold also uses, so a
 * change to the banner changes both frames. The header row and optional progress bar stay fixed
 * while only the lower column scrolls.
 */
package app.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The settings pages' frame: back button and title, an optional refresh, a progress bar while
 * busy, the presented error with its recovery button, then the page's own content.
 */
@Composable
fun SettingsScaffold(
    title: String,
    busy: Boolean,
    error: PresentedError?,
    onBack: () -> Unit,
    onRetry: (() -> Unit)? = null,
    onRefresh: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The background goes on before safeDrawingPadding, so the color fills behind the system bars
    // while the content is inset.
    Column(Modifier.fillMaxSize().background(SettingsUiColors.Background).safeDrawingPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack, content = SettingsScaffoldLabels.backLabel)
            Text(title, Modifier.weight(1f), color = SettingsUiColors.TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            // Refresh appears only when onRefresh is given, and it is disabled while busy so a
            // second refresh can't start mid-load.
            if (onRefresh != null) TextButton(onClick = onRefresh, enabled = !busy) { Text("刷新", color = SettingsUiColors.Primary) }
        }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth(), color = SettingsUiColors.Primary)
        // Only this inner column scrolls, so the header and progress bar stay visible.
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // An explicit onRetry wins, otherwise the recovery button falls back to refresh. With
            // neither, the banner shows only the message.
            ErrorBanner(error, onRetry ?: onRefresh)
            content()
        }
    }
}

/**
 * The error's message and, when it has one, its recovery label as a button that calls [onRetry].
 */
@Composable
internal fun ErrorBanner(error: PresentedError?, onRetry: (() -> Unit)?) {
    // Returning early emits nothing, so a null error leaves no gap in the parent's spacedBy
    // spacing.
    if (error == null) return
    Column(
        Modifier.fillMaxWidth().background(SettingsUiColors.DangerSoft).padding(12.dp),
    ) {
        Text(error.message, color = SettingsUiColors.Danger, fontSize = 14.sp)
        val label = error.recoveryLabel
        // Both conditions are required; a label with no handler shows no button.
        if (label != null && onRetry != null) TextButton(onClick = onRetry) { Text(label) }
    }
}
