/*
 * Draws a grid cell that starts with a fixed notice about photos under review, shown on a soft
 * violet rounded background. Below it come optional messages and, when state holds an error, a
 * retry button.
 */
package app.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyGridItemScope.ErrorItemContent(
    state: ProfileDisplayPhotosUiState,
    localError: MutableState<String?>,
    onAction: (ProfileDisplayPhotosScreenAction) -> Unit
) {
    Column(modifier = Modifier.padding(bottom = 26.dp)) {
        Spacer(Modifier.height(4.dp))
        Text(text = "审核中的照片暂时不会公开。未通过的照片会保留在这里，你可以删除后重新添加。", modifier = Modifier.fillMaxWidth().background(settingsVioletSoft, RoundedCornerShape(16.dp)).padding(14.dp), color = Color(0xFF5145CA), fontSize = 11.sp, lineHeight = 17.sp)
        // The local error comes before state.feedback. Both can show at once, each as its own
        // FeedbackText, and a null value shows nothing.
        localError.value?.let { FeedbackText(it) }
        state.feedback?.let { FeedbackText(it) }
        // Only the presence of state.error matters here, since its text is never shown. Tapping
        // sends Retry through onAction.
        state.error?.let { TextButton(onClick = { onAction(ProfileDisplayPhotosScreenAction.Retry) }) { Text("重试", color = settingsViolet) } }
    }
}
