/*
 * Renders the home screen from a FemaleHomeUiState and reports every user interaction through the
 * single onAction callback, without changing any state itself. femalePresencePresentation turns
 * restrictionStatus and presenceStatus into one FemalePresencePresentation, which supplies the
 * header badge, the presence card text and its button mode. femalePresenceHeroDescription picks
 * the intro paragraph using the same branch order. The button mode chosen there decides which
 * FemaleHomeScreenAction a tap on the card's primary button sends. The bottom navigation sits over
 * the scrolling content, not inside it.
 */
package app.feature.female

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The screen is stateless: output depends only on state, and input becomes FemaleHomeScreenAction
 * values sent to onAction (Refresh, AvailabilityChange, OpenConversations, OpenSettings).
 */
@Composable
internal fun FemaleHomeScreen(
    state: FemaleHomeUiState,
    onAction: (FemaleHomeScreenAction) -> Unit,
) {
    // Derived once per composition and shared by the header badge and the presence card, so both
    // show the same status. The onPrimary lambda below also reads the buttonMode of this same
    // value.
    val presentation = femalePresencePresentation(state)

    // The outer Box lets the bottom navigation be aligned to BottomCenter on top of the column.
    // Because of this, the column must reserve room for the navigation itself.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(FemaleHomeBackground),
        contentAlignment = Alignment.TopStart,
    ) {
        // Modifier order matters here. statusBarsPadding comes before verticalScroll, so the
        // scrolling area starts below the status bar. The padding after verticalScroll belongs to
        // the scrolled content, so the 116dp bottom padding is extra scroll room. It lets the last
        // text move above the overlaid navigation row, which is 78dp plus the system navigation
        // inset.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp)
                .padding(bottom = 116.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(10.dp))
            FemaleHomeHeader(presentation.badge)
            Spacer(Modifier.height(28.dp))

            Text(
                text = "DISCOVER",
                color = FemaleHomeQuiet,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.5.sp,
                lineHeight = 12.sp,
            )
            Spacer(Modifier.height(9.dp))
            Text(
                text = "此刻，想认识新的人吗？",
                color = FemaleHomeInk,
                fontSize = 31.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = (-0.8).sp,
                lineHeight = 37.sp,
            )
            Spacer(Modifier.height(11.dp))
            Text(
                text = femalePresenceHeroDescription(state),
                modifier = Modifier.fillMaxWidth(0.90f),
                color = FemaleHomeMuted,
                fontSize = 14.sp,
                lineHeight = 23.sp,
            )

            // The error card appears only when state.error is non-null, whatever the presence
            // status is. Its retry sends the same Refresh action as the card's Refresh mode.
            if (state.error != null) {
                Spacer(Modifier.height(20.dp))
                FemaleHomeErrorCard(state.busy) { onAction(FemaleHomeScreenAction.Refresh) }
            }

            // Keeps the gap above the presence card tighter after the error card. Without an error
            // the gap is 30dp; with one it is 20dp, then the card, then 18dp.
            Spacer(Modifier.height(if (state.error == null) 30.dp else 18.dp))
            // The card gets the raw busy flag and disables its button while busy, so an
            // availability change cannot be sent twice while a request is in flight.
            FemalePresenceCard(
                presentation = presentation,
                busy = state.busy,
                onPrimary = {
                    when (presentation.buttonMode) {
                        // Enable is chosen only for "offline", so this asks to start receiving
                        // matches.
                        FemalePresenceButtonMode.Enable -> onAction(FemaleHomeScreenAction.AvailabilityChange(true))
                        // Disable is chosen only for "online_available".
                        FemalePresenceButtonMode.Disable -> onAction(FemaleHomeScreenAction.AvailabilityChange(false))
                        // Refresh is the fallback mode for a null or unrecognised presenceStatus.
                        FemalePresenceButtonMode.Refresh -> onAction(FemaleHomeScreenAction.Refresh)
                        // Disabled buttons are not clickable, so this branch only keeps the when
                        // exhaustive.
                        FemalePresenceButtonMode.Disabled -> Unit
                    }
                },
            )

            Spacer(Modifier.height(18.dp))
            Row(
                modifier = Modifier.padding(horizontal = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(9.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The 7dp top padding centres the 6dp dot at 10dp, close to the middle of the
                // first 19sp line of the note beside it.
                Box(
                    modifier = Modifier
                        .padding(top = 7.dp)
                        .size(6.dp)
                        .background(Color(0xFFB7B2AA), CircleShape),
                )
                Text(
                    text = "在线状态会自动维护，不需要手动刷新或保活。退出聊天页面也不会结束已有聊天。",
                    color = FemaleHomeQuiet,
                    fontSize = 12.sp,
                    lineHeight = 19.sp,
                )
            }
        }

        // Only Messages and Profile forward actions; the current Meet tab is wired to an empty
        // lambda inside the navigation.
        FemaleHomeBottomNavigation(
            modifier = Modifier.align(Alignment.BottomCenter),
            onMessages = { onAction(FemaleHomeScreenAction.OpenConversations) },
            onProfile = { onAction(FemaleHomeScreenAction.OpenSettings) },
        )
    }
}

/**
 * The branches are checked in order. Any non-blank restrictionStatus wins over presenceStatus, so
 * a restriction plus "online_available" still yields the unavailable text. Status strings are
 * compared exactly, so a null, empty or differently cased value falls through to the syncing text.
 * This order must stay the same as in femalePresencePresentation, or the intro and the card will
 * disagree.
 */
private fun femalePresenceHeroDescription(state: FemaleHomeUiState): String = when {
    !state.restrictionStatus.isNullOrBlank() || state.presenceStatus == "suspended" ->
        "当前暂时无法接收新匹配。已有聊天不会因此被结束。"

    state.presenceStatus == "online_available" ->
        "你现在会出现在可发现列表，也可能收到新的匹配邀请。已有聊天不受影响。"

    state.presenceStatus == "busy_matching" ->
        "你正在处理新的匹配邀请，期间不会接收其他新匹配。已有聊天不受影响。"

    state.presenceStatus == "busy_call" ->
        "你正在通话中，期间不会进入新的匹配候选池。已有聊天不受影响。"

    state.presenceStatus == "offline" ->
        "开启后，你会出现在可发现列表，也可能收到新的匹配邀请。已有聊天不受影响。"

    else -> "正在确认是否接收新匹配。已有聊天不受影响。"
}

/**
 * This order is the same as in femalePresenceHeroDescription. Button modes map as follows:
 * restricted or "suspended" gives Disabled, "online_available" gives Disable, "busy_matching" and
 * "busy_call" give Disabled, "offline" gives Enable, and anything else gives Refresh. The accent
 * colours only the small centre dot of the aura.
 */
private fun femalePresencePresentation(state: FemaleHomeUiState): FemalePresencePresentation = when {
    !state.restrictionStatus.isNullOrBlank() || state.presenceStatus == "suspended" -> FemalePresencePresentation(
        badge = "暂不可用",
        title = "暂时无法接收新匹配",
        description = "当前账号状态暂不支持开启，稍后再试。已有聊天不会因此被结束。",
        buttonLabel = "暂不可开启",
        accent = FemaleHomeDanger,
        buttonMode = FemalePresenceButtonMode.Disabled,
    )

    // Uses the Disable mode, which the card draws with the neutral grey style, not the violet
    // primary style.
    state.presenceStatus == "online_available" -> FemalePresencePresentation(
        badge = "正在接收新匹配",
        title = "你正在被看见",
        description = "你已进入可发现列表，新的匹配邀请会及时出现。已有聊天可以照常继续。",
        buttonLabel = "暂不接收新匹配",
        accent = FemaleHomeSuccess,
        buttonMode = FemalePresenceButtonMode.Disable,
    )

    // Both busy states disable the button. The text says the server restores the status
    // afterwards, and this screen sends no action for it.
    state.presenceStatus == "busy_matching" -> FemalePresencePresentation(
        badge = "匹配处理中",
        title = "正在处理一个匹配邀请",
        description = "当前邀请结束后，系统会根据服务端结果恢复正确状态。",
        buttonLabel = "正在处理",
        accent = FemaleHomeViolet,
        buttonMode = FemalePresenceButtonMode.Disabled,
    )

    state.presenceStatus == "busy_call" -> FemalePresencePresentation(
        badge = "通话中",
        title = "你正在通话中",
        description = "通话期间不会进入新的匹配候选池。通话结束后，系统会恢复正确状态。",
        buttonLabel = "通话进行中",
        accent = FemaleHomeViolet,
        buttonMode = FemalePresenceButtonMode.Disabled,
    )

    // Enable is the only mode that FemalePresenceCard draws as the violet primary button.
    state.presenceStatus == "offline" -> FemalePresencePresentation(
        badge = "暂不接收",
        title = "暂不接收新匹配",
        description = "你不会进入新的匹配候选池，但仍然可以继续已有的聊天。",
        buttonLabel = "开始接收新匹配",
        accent = FemaleHomeQuiet,
        buttonMode = FemalePresenceButtonMode.Enable,
    )

    else -> FemalePresencePresentation(
        badge = "正在同步",
        title = "正在确认你的状态",
        description = "刚刚的状态还没有同步完成，重新确认后就可以继续。",
        buttonLabel = "重新同步",
        accent = FemaleHomeQuiet,
        buttonMode = FemalePresenceButtonMode.Refresh,
    )
}

/**
 * Shows the brand text on the left and the status badge on the right. A 999dp corner radius on a
 * short Surface gives a fully rounded pill shape.
 */
@Composable
private fun FemaleHomeHeader(badge: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Bottom alignment, plus the 2dp bottom padding on the smaller label, lines up the
        // baselines of the 18sp and 9sp texts.
        Row(
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            Text(
                text = "微遇",
                color = FemaleHomeInk,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = (-0.3).sp,
                lineHeight = 22.sp,
            )
            Text(
                text = "VEYA",
                modifier = Modifier.padding(bottom = 2.dp),
                color = FemaleHomeQuiet,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.5.sp,
                lineHeight = 12.sp,
            )
        }
        Surface(
            shape = RoundedCornerShape(999.dp),
            color = Color(0xAAFFFFFF),
            border = BorderStroke(1.dp, FemaleHomeDivider),
        ) {
            Text(
                text = badge,
                modifier = Modifier.padding(horizontal = 11.dp, vertical = 7.dp),
                color = FemaleHomeMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 14.sp,
            )
        }
    }
}

/**
 * Holds the aura, title, description and primary button. The button is enabled only when
 * buttonMode is not Disabled and busy is false. For example, "online_available" with busy=false
 * gives an enabled button in neutral style, while busy=true greys it out and shows a spinner.
 */
@Composable
private fun FemalePresenceCard(
    presentation: FemalePresencePresentation,
    busy: Boolean,
    onPrimary: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(30.dp),
        color = FemaleHomeSurface,
        border = BorderStroke(1.dp, Color(0xD9E6E4DF)),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Only the 12dp centre dot uses the accent; the rings are always violet-soft and
            // white.
            FemalePresenceAura(presentation.accent)
            Spacer(Modifier.height(8.dp))
            Text(
                text = presentation.title,
                color = FemaleHomeInk,
                fontSize = 21.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 27.sp,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = presentation.description,
                color = FemaleHomeMuted,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                lineHeight = 21.sp,
            )
            Spacer(Modifier.height(22.dp))
            FemalePresencePrimaryButton(
                label = presentation.buttonLabel,
                primary = presentation.buttonMode == FemalePresenceButtonMode.Enable,
                enabled = presentation.buttonMode != FemalePresenceButtonMode.Disabled && !busy,
                busy = busy,
                onClick = onPrimary,
            )
        }
    }
}

/**
 * Circles in a Box are drawn in declaration order, each on top of the last: a 132dp translucent
 * ring, a 98dp solid ring, a 58dp white disc, then the accent dot. The three small dots are placed
 * by padding from the corners of a full-width 144dp box. Their distance from the centred rings
 * therefore changes with card width.
 */
@Composable
private fun FemalePresenceAura(accent: Color) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(144.dp),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(132.dp)
                .background(FemaleHomeVioletSoft.copy(alpha = 0.34f), CircleShape),
        )
        Box(
            modifier = Modifier
                .size(98.dp)
                .background(FemaleHomeVioletSoft, CircleShape),
        )
        Box(
            modifier = Modifier
                .size(58.dp)
                .background(FemaleHomeSurface, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .size(12.dp)
                    .background(accent, CircleShape),
            )
        }
        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 64.dp, top = 34.dp)
                .size(7.dp)
                .background(Color(0xFFBEB7F7), CircleShape),
        )
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 52.dp, end = 62.dp)
                .size(5.dp)
                .background(Color(0xFFD0CBEF), CircleShape),
        )
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 78.dp, bottom = 18.dp)
                .size(6.dp)
                .background(Color(0xFFC6BDB4), CircleShape),
        )
    }
}

/**
 * Disabled and non-primary buttons share the same light grey background. Only the foreground tells
 * them apart: Quiet for disabled, Ink for the enabled Disable or Refresh modes.
 */
@Composable
private fun FemalePresencePrimaryButton(
    label: String,
    primary: Boolean,
    enabled: Boolean,
    busy: Boolean,
    onClick: () -> Unit,
) {
    val background = when {
        !enabled -> Color(0xFFF0EFEA)
        primary -> FemaleHomeViolet
        else -> Color(0xFFF0EFEA)
    }
    val foreground = when {
        !enabled -> FemaleHomeQuiet
        primary -> Color.White
        else -> FemaleHomeInk
    }
    // clip comes before background and clickable, so both the fill and the ripple follow the 18dp
    // rounded shape. With enabled=false, taps are ignored.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(54.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(background)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // While busy, the label is replaced by a spinner tinted with the foreground. The card also
        // disables the button when busy, so the spinner is always drawn in the disabled Quiet
        // colour.
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = foreground,
                strokeWidth = 2.dp,
            )
        } else {
            Text(
                text = label,
                color = foreground,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 20.sp,
            )
        }
    }
}

/**
 * Inline retry banner. The retry box ignores taps while busy, but its colours stay the same either
 * way.
 */
@Composable
private fun FemaleHomeErrorCard(
    busy: Boolean,
    onRetry: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = Color(0xFFFFF4F1),
        border = BorderStroke(1.dp, Color(0x24B93A48)),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The text column takes 72% of the row width. SpaceBetween then pushes the retry
            // button to the right edge of the remaining space.
            Column(
                modifier = Modifier.fillMaxWidth(0.72f),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "暂时没连接上",
                    color = FemaleHomeInk,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(3.dp))
                Text(
                    text = "重试一下，就可以继续。",
                    color = FemaleHomeMuted,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )
            }
            // Padding is applied after clickable, so the whole 40dp-high box, including its
            // horizontal padding, accepts taps.
            Box(
                modifier = Modifier
                    .height(40.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(FemaleHomeInk)
                    .clickable(enabled = !busy, onClick = onRetry)
                    .padding(horizontal = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "重试",
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * navigationBarsPadding is on the Surface's own modifier, ahead of its background. The inset strip
 * is therefore painted by the outer screen Box, which uses the same background colour.
 */
@Composable
private fun FemaleHomeBottomNavigation(
    modifier: Modifier = Modifier,
    onMessages: () -> Unit,
    onProfile: () -> Unit,
) {
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding(),
        color = FemaleHomeBackground,
        border = BorderStroke(1.dp, Color(0x12A49E97)),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(78.dp)
                .padding(horizontal = 34.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Current tab, so tapping it does nothing.
            FemaleHomeBottomNavItem("遇见", true, FemaleHomeBottomNavIcon.Meet) {}
            // Tabs that are not selected delegate to the screen's callbacks, which become
            // OpenConversations and OpenSettings actions.
            FemaleHomeBottomNavItem("消息", false, FemaleHomeBottomNavIcon.Messages, onMessages)
            FemaleHomeBottomNavItem("我的", false, FemaleHomeBottomNavIcon.Profile, onProfile)
        }
    }
}

/**
 * Items have a fixed 72x64dp tap area. A selected item draws a 2dp bar plus a 6dp spacer, which
 * equals the 8dp spacer of an unselected item. This keeps the glyph and label of every item at the
 * same height.
 */
@Composable
private fun FemaleHomeBottomNavItem(
    label: String,
    selected: Boolean,
    icon: FemaleHomeBottomNavIcon,
    onClick: () -> Unit,
) {
    // Selected items use Ink for the glyph and label; the others use a lighter grey.
    val color = if (selected) FemaleHomeInk else Color(0xFF958E86)
    Column(
        modifier = Modifier
            .size(width = 72.dp, height = 64.dp)
            .clip(RoundedCornerShape(18.dp))
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        if (selected) {
            Box(
                modifier = Modifier
                    .width(22.dp)
                    .height(2.dp)
                    .background(FemaleHomeInk, RoundedCornerShape(999.dp)),
            )
            Spacer(Modifier.height(6.dp))
        } else {
            Spacer(Modifier.height(8.dp))
        }
        FemaleHomeBottomNavGlyph(icon, color)
        Spacer(Modifier.height(4.dp))
        Text(
            text = label,
            color = color,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Draws each tab icon by hand in a 22dp canvas. The 1.6dp stroke is converted to pixels with the
 * current density, so line weight stays the same across screens.
 */
@Composable
private fun FemaleHomeBottomNavGlyph(
    icon: FemaleHomeBottomNavIcon,
    color: Color,
) {
    Canvas(modifier = Modifier.size(22.dp)) {
        val stroke = 1.6.dp.toPx()
        when (icon) {
            // Meet draws a ring with radius 0.34 of the side, a filled dot with radius 0.095, and
            // four 0.12-long ticks from the edges. At 22dp that is a ring of about 7.5dp and ticks
            // of about 2.6dp.
            FemaleHomeBottomNavIcon.Meet -> {
                drawCircle(color = color, radius = size.minDimension * 0.34f, center = center, style = Stroke(width = stroke))
                drawCircle(color = color, radius = size.minDimension * 0.095f, center = center)
                val tick = size.minDimension * 0.12f
                drawLine(color, Offset(center.x, 0f), Offset(center.x, tick), strokeWidth = stroke, cap = StrokeCap.Round)
                drawLine(color, Offset(center.x, size.height - tick), Offset(center.x, size.height), strokeWidth = stroke, cap = StrokeCap.Round)
                drawLine(color, Offset(0f, center.y), Offset(tick, center.y), strokeWidth = stroke, cap = StrokeCap.Round)
                drawLine(color, Offset(size.width - tick, center.y), Offset(size.width, center.y), strokeWidth = stroke, cap = StrokeCap.Round)
            }

            // The path traces a speech bubble. The body spans 18–82% of the width and 22–66% of
            // the height, and the tail drops to (20%, 82%). close() joins the last point back to
            // the top-left start.
            FemaleHomeBottomNavIcon.Messages -> {
                val path = Path().apply {
                    moveTo(size.width * 0.18f, size.height * 0.22f)
                    lineTo(size.width * 0.82f, size.height * 0.22f)
                    lineTo(size.width * 0.82f, size.height * 0.66f)
                    lineTo(size.width * 0.40f, size.height * 0.66f)
                    lineTo(size.width * 0.20f, size.height * 0.82f)
                    lineTo(size.width * 0.20f, size.height * 0.66f)
                    lineTo(size.width * 0.18f, size.height * 0.66f)
                    close()
                }
                drawPath(path, color, style = Stroke(width = stroke, cap = StrokeCap.Round))
            }

            // Profile draws a head circle of about 3.2dp radius at 34% of the height. Below it is
            // an arc from 200° to 340° inside an oval starting at 20% width and 50% height.
            // Compose measures angles clockwise from 3 o'clock, so this sweep covers the top of
            // the oval and reads as shoulders.
            FemaleHomeBottomNavIcon.Profile -> {
                drawCircle(
                    color = color,
                    radius = size.minDimension * 0.145f,
                    center = Offset(center.x, size.height * 0.34f),
                    style = Stroke(width = stroke),
                )
                drawArc(
                    color = color,
                    startAngle = 200f,
                    sweepAngle = 140f,
                    useCenter = false,
                    topLeft = Offset(size.width * 0.20f, size.height * 0.50f),
                    size = Size(size.width * 0.60f, size.height * 0.46f),
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
            }
        }
    }
}

/**
 * The palette is shared by all composables here. Quiet serves both as the muted text colour and as
 * the accent for the offline and syncing states.
 */
private val FemaleHomeBackground = Color(0xFFF7F6F3)
private val FemaleHomeSurface = Color(0xFFFFFFFF)
private val FemaleHomeInk = Color(0xFF18181B)
private val FemaleHomeMuted = Color(0xFF686870)
private val FemaleHomeQuiet = Color(0xFF92929A)
private val FemaleHomeDivider = Color(0xFFE6E4DF)
private val FemaleHomeViolet = Color(0xFF6558E8)
private val FemaleHomeVioletSoft = Color(0xFFEEECFF)
private val FemaleHomeSuccess = Color(0xFF1F7A55)
private val FemaleHomeDanger = Color(0xFFB93A48)
