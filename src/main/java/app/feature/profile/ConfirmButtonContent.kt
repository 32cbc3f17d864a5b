/*
 * Builds the confirm button's content from one busy flag: a small white spinner while busy,
 * otherwise the bold continue text.
 */
package app.feature.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Label content for confirm button in ProfileEditScreen — shows a spinner while busy */
internal class ConfirmButtonContent(
    private val busy: Boolean
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Only one branch renders, so the spinner and the text never show together; busy is a
        // fixed constructor value, so a new instance is needed to switch between them.
        if (busy) {
            CircularProgressIndicator(
                color = Color.White,
                strokeWidth = 2.dp,
                modifier = Modifier.size(20.dp),
            )
        } else {
            Text(
                text = "继续",
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
