/*
 * Renders a full-screen review-status page whose wording, icon, colours and buttons all follow one
 * flag: whether the review status is exactly "rejected". The screen owns no state. It reads
 * ReviewStatusUiState and reports taps through onAction as a ReviewStatusScreenAction, leaving the
 * caller to act on them. While state.busy is true, both buttons are disabled and the primary
 * button shows a spinner in place of its label.
 */
package app.feature.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Fixed palette for this screen; the internal colours are also visible to the rest of the module,
 * while the private ones are used only here.
 */
private val VeyaReviewBackground = Color(0xFFF8F6F1)
private val VeyaReviewInk = Color(0xFF1B1917)
internal val VeyaReviewMuted = Color(0xFF7A746E)
private val VeyaReviewQuiet = Color(0xFFA59F98)
private val VeyaReviewWarm = Color(0xFFEFE9DF)
private val VeyaReviewVioletSoft = Color(0xFFECE9F6)
internal val VeyaReviewWarmIcon = Color(0xFFB37A42)
internal val VeyaReviewViolet = Color(0xFF6256DD)

@Composable
fun ReviewStatusScreen(
    state: ReviewStatusUiState,
    onAction: (ReviewStatusScreenAction) -> Unit,
) {
    // Exact, case-sensitive comparison: any other value, such as a differently cased string, takes
    // the retry branch.
    val rejected = state.reviewStatus == "rejected"
    val title = if (rejected) "这组资料暂时无法使用" else "暂时无法继续"
    val message = if (rejected) {
        "换一组头像和昵称，就可以继续。"
    } else {
        "刚刚没有连接成功，请重试一次。"
    }

    Surface(Modifier.fillMaxSize(), color = VeyaReviewBackground) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 26.dp, vertical = 18.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("微遇", color = VeyaReviewInk, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text("VEYA", color = VeyaReviewQuiet, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.8.sp)
            }
            // Fixed top gap that places the status block below the header rather than centring it
            // vertically.
            Spacer(Modifier.height(120.dp))
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // The rounded tile takes a warm background when rejected and a soft violet one
                // otherwise, matching the tint ReviewStatusIcon gives its glyph.
                Surface(
                    Modifier.size(112.dp),
                    shape = RoundedCornerShape(36.dp),
                    color = if (rejected) VeyaReviewWarm else VeyaReviewVioletSoft,
                    shadowElevation = 1.dp,
                ) { ReviewStatusIcon(rejected) }
                Spacer(Modifier.height(28.dp))
                Text(title, color = VeyaReviewInk, fontSize = 29.sp, fontWeight = FontWeight.Bold, lineHeight = 34.sp)
                Spacer(Modifier.height(12.dp))
                Text(message, color = VeyaReviewMuted, fontSize = 14.sp, lineHeight = 24.sp)
            }
            // Weighted spacer absorbs the leftover height, pushing the buttons to the bottom of
            // the column.
            Spacer(Modifier.weight(1f))
            // One button serves both cases and emits Revise when rejected or Retry otherwise;
            // disabling it while busy keeps further taps from sending more actions until the
            // caller clears busy.
            Button(
                onClick = {
                    onAction(if (rejected) ReviewStatusScreenAction.Revise else ReviewStatusScreenAction.Retry)
                },
                enabled = !state.busy,
                modifier = Modifier.fillMaxWidth().height(56.dp),
                shape = RoundedCornerShape(17.dp),
                colors = ButtonDefaults.buttonColors(containerColor = VeyaReviewInk, contentColor = Color.White),
            ) {
                ReviewStatusButtonContent(state, rejected)
            }
            // The secondary way back to the profile appears only in the retry case, and it too is
            // disabled while busy.
            if (!rejected) {
                TextButton(
                    onClick = { onAction(ReviewStatusScreenAction.BackToProfile) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.busy,
                ) {
                    reviewStatusTextButtonLabel()
                }
            } else {
                // Reserves space in place of the missing text button, so the primary button stays
                // clear of the bottom edge.
                Spacer(Modifier.height(48.dp))
            }
        }
    }
}

/**
 * Chooses the glyph and its tint from the same rejected flag, so the icon always matches the tile
 * colour picked by the caller.
 */
@Composable
private fun ReviewStatusIcon(rejected: Boolean) {
    Box(contentAlignment = Alignment.Center) {
        Text(
            if (rejected) "!" else "↻",
            color = if (rejected) VeyaReviewWarmIcon else VeyaReviewViolet,
            fontSize = 44.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * The 20dp spinner fits inside the 56dp-high button, so swapping it for the label keeps the
 * button's size.
 */
@Composable
private fun ReviewStatusButtonContent(state: ReviewStatusUiState, rejected: Boolean) {
    if (state.busy) {
        CircularProgressIndicator(color = Color.White, strokeWidth = 2.dp, modifier = Modifier.size(20.dp))
    } else {
        Text(if (rejected) "重新填写资料" else "重试", fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Emits only the muted label text; the enclosing TextButton supplies the click handling and
 * enabled state.
 */
@Composable
private fun reviewStatusTextButtonLabel() {
    Text("返回资料页", color = VeyaReviewMuted, fontSize = 13.sp)
}
