/*
 * Renders a scrollable home screen in Jetpack Compose from a MaleHomeUiState snapshot and passes
 * taps upward through one onAction callback. The only state held here is scroll position and
 * animation clocks. MaleHomeScreen builds a Scaffold whose bottom bar and body come from the
 * private composables below, and hands each clickable child a lambda that wraps one
 * MaleHomeScreenAction. The state's busy flag disables the wallet chip, the retry button and both
 * main cards, while availableBalance and error decide what the header chip and error card show.
 * The bottom-navigation glyphs are drawn by hand on a Canvas from fractions of their size.
 */
package app.feature.male

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Screen palette; being private top-level values, these are visible only inside this file.
 */
private val WarmBackground = Color(0xFFF7F3ED)
private val WarmSurface = Color(0xFFFCF9F5)
private val Ink = Color(0xFF171513)
private val Muted = Color(0xFF746E67)
private val Quiet = Color(0xFFA49E97)
private val Divider = Color(0xFFE7E0D7)
private val Violet = Color(0xFF6759DE)
private val VioletSoft = Color(0xFFEEEAFD)
private val Rose = Color(0xFFD7A69C)
private val Sand = Color(0xFFD8CAB8)

/**
 * Stateless entry point: it reads state and never changes it, so the caller must handle each
 * action and recompose with a new MaleHomeUiState for anything on screen to change.
 */
@Composable
fun MaleHomeScreen(
    state: MaleHomeUiState,
    onAction: (MaleHomeScreenAction) -> Unit,
) {
    // padding(innerPadding) comes before verticalScroll so the scrolling area stops above the
    // bottom bar; the horizontal padding comes after it so it insets the scrolled content rather
    // than the viewport.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        containerColor = WarmBackground,
        bottomBar = { MaleHomeBottomNavigation(onAction = onAction) },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp),
        ) {
            Spacer(modifier = Modifier.height(10.dp))
            // The header gets both balance and busy because it picks between a spinner, a number
            // and a dash from the pair.
            HomeHeader(
                availableBalance = state.availableBalance,
                busy = state.busy,
                onOpenWallet = { onAction(MaleHomeScreenAction.OpenWallet) },
            )
            Spacer(modifier = Modifier.height(26.dp))
            Text(
                text = "今天，遇见谁？",
                color = Ink,
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = (-0.8).sp,
                lineHeight = 36.sp,
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "选一种你喜欢的方式。",
                color = Muted,
                fontSize = 13.sp,
                fontWeight = FontWeight.Normal,
                lineHeight = 20.sp,
            )

            // Only the presence of an error matters here; its value is never read, and the spacer
            // sits inside the let so the gap disappears together with the card.
            state.error?.let {
                Spacer(modifier = Modifier.height(18.dp))
                HomeErrorCard(
                    busy = state.busy,
                    onRetry = { onAction(MaleHomeScreenAction.Refresh) },
                )
            }

            Spacer(modifier = Modifier.height(20.dp))
            // Both cards are disabled while busy, so a match or list request cannot be sent again
            // while a load is in flight.
            RandomEncounterCard(
                enabled = !state.busy,
                onRandomMatch = { onAction(MaleHomeScreenAction.RandomMatch) },
            )
            Spacer(modifier = Modifier.height(14.dp))
            OnlinePeopleCard(
                enabled = !state.busy,
                onOpenWomen = { onAction(MaleHomeScreenAction.OpenWomen) },
            )
            Spacer(modifier = Modifier.height(10.dp))
        }
    }
}

/**
 * Brand text sits at the start and the wallet chip at the end, pushed apart by SpaceBetween inside
 * a fixed 48dp row.
 */
@Composable
private fun HomeHeader(
    availableBalance: Long?,
    busy: Boolean,
    onOpenWallet: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            Text(
                text = "微遇",
                color = Ink,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = (-0.3).sp,
                lineHeight = 22.sp,
            )
            Text(
                text = "VEYA",
                color = Quiet,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.5.sp,
                lineHeight = 12.sp,
                modifier = Modifier.padding(bottom = 2.dp),
            )
        }
        // The outer Box is a 48dp-tall touch target around a 36dp visible pill. clip comes before
        // clickable so the ripple is rounded, and clickable comes before padding so the 3dp side
        // padding also takes taps.
        Box(
            modifier = Modifier
                .height(48.dp)
                .wrapContentSize(Alignment.Center)
                .clip(RoundedCornerShape(999.dp))
                .clickable(enabled = !busy, onClick = onOpenWallet)
                .padding(horizontal = 3.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Border and background share the same pill shape, so the translucent fill and the
            // hairline outline line up exactly.
            Row(
                modifier = Modifier
                    .height(36.dp)
                    .border(1.dp, Color(0x12171513), RoundedCornerShape(999.dp))
                    .background(Color(0x66FFFFFF), RoundedCornerShape(999.dp))
                    .padding(horizontal = 11.dp),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Decorative violet dot inside a soft violet disc, drawn before the balance.
                Box(
                    modifier = Modifier
                        .size(18.dp)
                        .background(VioletSoft, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        modifier = Modifier
                            .size(5.dp)
                            .background(Violet, CircleShape),
                    )
                }
                // The spinner shows only when loading and no balance is known yet. Examples:
                // busy=true with balance 120 shows "120", so a refresh keeps the old number;
                // busy=false with null shows the dash; busy=true with null shows the spinner.
                if (busy && availableBalance == null) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(13.dp),
                        strokeWidth = 1.5.dp,
                        color = Violet,
                    )
                } else {
                    Text(
                        text = availableBalance?.toString() ?: "—",
                        color = Ink,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

/**
 * Card shown when state.error is set. Retry is disabled while busy, so repeated taps during a
 * reload send no extra Refresh actions.
 */
@Composable
private fun HomeErrorCard(
    busy: Boolean,
    onRetry: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = Color(0xFFFFF4F1),
        border = BorderStroke(1.dp, Color(0x24B93A48)),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
        ) {
            Text(
                text = "暂时没连接上",
                color = Ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(modifier = Modifier.height(3.dp))
            Text(
                text = "重试一下，就可以继续。",
                color = Muted,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
            Spacer(modifier = Modifier.height(12.dp))
            // clip precedes background and clickable, so both the dark fill and the press ripple
            // follow the 14dp rounded corners.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Ink)
                    .clickable(enabled = !busy, onClick = onRetry),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "重试",
                    color = androidx.compose.ui.graphics.Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Tapping anywhere on this card sends RandomMatch unless disabled. Five looping values share one
 * infinite transition; each runs at its own period (3.2 to 4.2 s) with Reverse mode, so the
 * motions drift out of phase instead of pulsing together.
 */
@Composable
private fun RandomEncounterCard(
    enabled: Boolean,
    onRandomMatch: () -> Unit,
) {
    // The transition runs only while this composable is in composition and restarts from its
    // initial values when it re-enters.
    val transition = rememberInfiniteTransition()
    // Outer ring scale swings 0.97 to 1.035 and back over 3.2 s each way.
    val ringScale by transition.animateFloat(
        initialValue = 0.97f,
        targetValue = 1.035f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 3_200),
            repeatMode = RepeatMode.Reverse,
        ),
    )
    // The inner ring runs the opposite direction (1.03 down to 0.97), so the two rings breathe
    // against each other.
    val innerRingScale by transition.animateFloat(
        initialValue = 1.03f,
        targetValue = 0.97f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 3_600),
            repeatMode = RepeatMode.Reverse,
        ),
    )
    // Used as a dp offset: added to the base y of 1, the rose dot's y moves between 1dp and -6dp,
    // so it rises up to 7dp.
    val rosePulse by transition.animateFloat(
        initialValue = 0f,
        targetValue = -7f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 3_800),
            repeatMode = RepeatMode.Reverse,
        ),
    )
    // Added to a base y of 45, the sand dot moves between 45dp and 51dp.
    val goldPulse by transition.animateFloat(
        initialValue = 0f,
        targetValue = 6f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 4_200),
            repeatMode = RepeatMode.Reverse,
        ),
    )
    // Symmetric around zero, so the small violet dot moves from 29dp to 35dp around its base y of
    // 32.
    val cyanPulse by transition.animateFloat(
        initialValue = -3f,
        targetValue = 3f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 4_000),
            repeatMode = RepeatMode.Reverse,
        ),
    )

    // shadow is applied before clip so the elevation shadow falls outside the clipped card;
    // clickable is last so the whole 366dp card, decorations included, takes taps.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(366.dp)
            .shadow(elevation = 16.dp, shape = RoundedCornerShape(32.dp))
            .clip(RoundedCornerShape(32.dp))
            .background(
                Brush.linearGradient(
                    colors = listOf(
                        Color(0xFF282320),
                        Color(0xFF211D1B),
                        Color(0xFF1B1816),
                    ),
                ),
            )
            .clickable(enabled = enabled, onClick = onRandomMatch),
    ) {
        // Offsets push this glow circle and the next past the card's edges; the card's clip crops
        // them to partial discs. The second spans y 250 to 408dp on a 366dp card, so its bottom is
        // cut off.
        Box(
            modifier = Modifier
                .size(198.dp)
                .offset(x = 232.dp, y = (-88).dp)
                .background(Color(0x286759DE), shape = CircleShape),
        )
        Box(
            modifier = Modifier
                .size(158.dp)
                .offset(x = (-55).dp, y = 250.dp)
                .background(Color(0x18D7A69C), shape = CircleShape),
        )
        // Faint background grid
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Lines are placed every 34dp starting at 0 and drawn while the position is within the
            // canvas, so the first line sits on the edge. For example, at 1 px per dp on a
            // 340px-wide card, x takes 0, 34, …, 340 and draws 11 vertical lines.
            val gridStep = 34.dp.toPx()
            var x = 0f
            while (x <= size.width) {
                drawLine(
                    color = Color.White.copy(alpha = 0.028f),
                    start = Offset(x = x, y = 0f),
                    end = Offset(x = x, y = size.height),
                    strokeWidth = 1f,
                )
                x += gridStep
            }
            var y = 0f
            while (y <= size.height) {
                drawLine(
                    color = Color.White.copy(alpha = 0.028f),
                    start = Offset(x = 0f, y = y),
                    end = Offset(x = size.width, y = y),
                    strokeWidth = 1f,
                )
                y += gridStep
            }
        }
        // A 166dp cluster in the card's top-end corner. Its rings use scale after size, so the
        // animation only changes drawing, never layout, and the border scales with the circle.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 24.dp, end = 18.dp)
                .size(166.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Outer ring, 154dp before scaling; with ringScale at 1.035 it draws at about 159dp,
            // still inside the 166dp box.
            Box(
                modifier = Modifier
                    .size(154.dp)
                    .scale(ringScale)
                    .border(1.dp, Color.White.copy(alpha = 0.13f), CircleShape),
            )
            Box(
                modifier = Modifier
                    .size(108.dp)
                    .scale(innerRingScale)
                    .border(1.dp, Color.White.copy(alpha = 0.17f), CircleShape),
            )
            // Solid violet core, not animated; its shadow gives it lift over the rings.
            Box(
                modifier = Modifier
                    .size(62.dp)
                    .shadow(elevation = 9.dp, shape = CircleShape)
                    .background(
                        Brush.linearGradient(
                            colors = listOf(
                                Color(0xFF8577ED),
                                Color(0xFF6557D8),
                            ),
                        ),
                        shape = CircleShape,
                    ),
            )
            // Each dot is aligned inside the cluster, then moved by a fixed offset plus its pulse.
            // The pulse is added before .dp, so it counts in dp.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .offset(x = 2.dp, y = (1f + rosePulse).dp)
                    .size(18.dp)
                    .background(Rose, shape = CircleShape),
            )
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .offset(x = 49.dp, y = (45f + goldPulse).dp)
                    .size(13.dp)
                    .background(Sand, shape = CircleShape),
            )
            // With TopEnd alignment, the negative x offset pulls this dot 28dp in from the right
            // edge.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = (-28).dp, y = (32f + cyanPulse).dp)
                    .size(8.dp)
                    .background(Color(0xFF8C80EF), shape = CircleShape),
            )
        }
        // Declared last in the Box, so the text draws over the grid, glows and rings at the card's
        // bottom-start corner.
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 22.dp, end = 22.dp, bottom = 23.dp),
        ) {
            Text(
                text = "RANDOM MATCH",
                color = Color.White.copy(alpha = 0.48f),
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.5.sp,
                lineHeight = 12.sp,
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "随机遇见",
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = (-0.6).sp,
                lineHeight = 32.sp,
            )
            Spacer(modifier = Modifier.height(7.dp))
            Text(
                text = "不用挑选，直接进入一次新的相遇。",
                color = Color.White.copy(alpha = 0.64f),
                fontSize = 13.sp,
                lineHeight = 19.sp,
            )
            Spacer(modifier = Modifier.height(17.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(9.dp),
            ) {
                // White circle holding an arrow glyph; purely visual, since taps are handled by
                // the card as a whole.
                Box(
                    modifier = Modifier
                        .size(31.dp)
                        .background(Color.White, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "→",
                        color = Ink,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Text(
                    text = "开始匹配",
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Tapping sends OpenWomen unless disabled. One shape value is shared by shadow, clip and border so
 * all three follow the same 22dp corners.
 */
@Composable
private fun OnlinePeopleCard(
    enabled: Boolean,
    onOpenWomen: () -> Unit,
) {
    val shape = RoundedCornerShape(22.dp)
    // The order shadow, clip, background, border, clickable draws the outline over the fill and
    // keeps the ripple inside the rounded edge.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(92.dp)
            .shadow(elevation = 4.dp, shape = shape)
            .clip(shape)
            .background(Color(0xFFF1EEE9))
            .border(1.dp, Color(0x11171513), shape)
            .clickable(enabled = enabled, onClick = onOpenWomen),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Title and subtitle on the left; the avatar stack and chevron are pushed to the right
            // by SpaceBetween.
            Column {
                Text(
                    text = "看看大家",
                    color = Ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(modifier = Modifier.height(5.dp))
                Text(
                    text = "自己选择想认识的人",
                    color = Muted,
                    fontSize = 11.sp,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                DecorativePeople()
                Spacer(modifier = Modifier.width(9.dp))
                Text(
                    text = "›",
                    color = Color(0xFF8E877F),
                    fontSize = 23.sp,
                    fontWeight = FontWeight.Normal,
                    lineHeight = 23.sp,
                )
            }
        }
    }
}

/**
 * Overlapping stack of three 36dp circles in an 83dp box. The left one covers 0 to 36dp; the
 * center one starts at (83−36)/2 = 23.5, minus the 2dp offset, so 21.5 to 57.5dp; the right one
 * covers 47 to 83dp. Each overlaps the previous one by 14.5dp and 10.5dp, and later avatars draw
 * on top.
 */
@Composable
private fun DecorativePeople() {
    Box(
        modifier = Modifier
            .width(83.dp)
            .height(38.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        DecorativeAvatar(
            modifier = Modifier.align(Alignment.CenterStart),
            colors = listOf(Color(0xFFE1D0BE), Color(0xFFBFA991)),
        )
        DecorativeAvatar(
            modifier = Modifier
                .align(Alignment.Center)
                .offset(x = (-2).dp),
            colors = listOf(Color(0xFFE0D9EC), Color(0xFFBDB2D4)),
        )
        DecorativeAvatar(
            modifier = Modifier.align(Alignment.CenterEnd),
            colors = listOf(Color(0xFFE9D7D0), Color(0xFFD3B1A5)),
        )
    }
}

/**
 * The caller's modifier comes first, so its alignment and offset apply before the fixed 36dp size.
 */
@Composable
private fun DecorativeAvatar(
    modifier: Modifier,
    colors: List<Color>,
) {
    // Each avatar is a gradient disc with a WarmSurface-colored 2dp circular border, both clipped
    // to a circle.
    Box(
        modifier = modifier
            .size(36.dp)
            .border(2.dp, WarmSurface, CircleShape)
            .background(
                brush = Brush.linearGradient(colors),
                shape = CircleShape,
            ),
    )
}

/**
 * Three evenly spaced tabs. Meet is always shown as selected and its click does nothing; Messages
 * sends OpenConversations and Profile sends OpenSettings.
 */
@Composable
private fun MaleHomeBottomNavigation(
    onAction: (MaleHomeScreenAction) -> Unit,
) {
    // Fixed 78dp bar with a hairline border in the screen's background color; Scaffold passes its
    // height back through innerPadding.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(78.dp),
        color = WarmBackground,
        border = BorderStroke(1.dp, Color(0x12A49E97)),
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 34.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            BottomNavItem(
                label = "遇见",
                selected = true,
                icon = BottomNavIcon.Meet,
                onClick = {},
            )
            BottomNavItem(
                label = "消息",
                selected = false,
                icon = BottomNavIcon.Messages,
                onClick = { onAction(MaleHomeScreenAction.OpenConversations) },
            )
            BottomNavItem(
                label = "我的",
                selected = false,
                icon = BottomNavIcon.Profile,
                onClick = { onAction(MaleHomeScreenAction.OpenSettings) },
            )
        }
    }
}

/**
 * Column of indicator, glyph and label. Selected adds a 2dp bar plus a 6dp spacer (8dp);
 * unselected adds one 8dp spacer. The glyph and label therefore sit at the same height whichever
 * tab is selected.
 */
@Composable
private fun BottomNavItem(
    label: String,
    selected: Boolean,
    icon: BottomNavIcon,
    onClick: () -> Unit,
) {
    // One color drives both glyph and label, so the whole tab dims together when not selected.
    val contentColor = if (selected) Ink else Color(0xFF958E86)
    // clip comes before clickable so the 72×64dp touch area shows a rounded ripple.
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
                    .background(Ink, RoundedCornerShape(999.dp)),
            )
            Spacer(modifier = Modifier.height(6.dp))
        } else {
            Spacer(modifier = Modifier.height(8.dp))
        }
        BottomNavGlyph(icon = icon, color = contentColor)
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = label,
            color = contentColor,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Draws the glyph for the given BottomNavIcon in a 22dp canvas. Coordinates are fractions of size,
 * so the shapes scale with the canvas, while the stroke stays at 1.6dp converted to pixels.
 */
@Composable
private fun BottomNavGlyph(
    icon: BottomNavIcon,
    color: Color,
) {
    Canvas(modifier = Modifier.size(22.dp)) {
        val stroke = 1.6.dp.toPx()
        when (icon) {
            // A crosshair: a ring of radius 0.34×min side, a filled center dot, and four ticks
            // from each edge inward. At 22dp the ring's radius is about 7.5dp, so it starts about
            // 3.5dp from each edge while the ticks end at 2.6dp, leaving a small gap.
            BottomNavIcon.Meet -> {
                drawCircle(
                    color = color,
                    radius = size.minDimension * 0.34f,
                    center = center,
                    style = Stroke(width = stroke),
                )
                drawCircle(
                    color = color,
                    radius = size.minDimension * 0.095f,
                    center = center,
                )
                // Tick length as a fraction of the shorter side; each line runs from an edge
                // toward the center along the middle axis.
                val inner = size.minDimension * 0.12f
                drawLine(
                    color = color,
                    start = Offset(center.x, 0f),
                    end = Offset(center.x, inner),
                    strokeWidth = stroke,
                    cap = StrokeCap.Round,
                )
                drawLine(
                    color = color,
                    start = Offset(center.x, size.height - inner),
                    end = Offset(center.x, size.height),
                    strokeWidth = stroke,
                    cap = StrokeCap.Round,
                )
                drawLine(
                    color = color,
                    start = Offset(0f, center.y),
                    end = Offset(inner, center.y),
                    strokeWidth = stroke,
                    cap = StrokeCap.Round,
                )
                drawLine(
                    color = color,
                    start = Offset(size.width - inner, center.y),
                    end = Offset(size.width, center.y),
                    strokeWidth = stroke,
                    cap = StrokeCap.Round,
                )
            }
            BottomNavIcon.Messages -> {
                // Speech bubble outline: a box from 18% to 82% wide and 22% to 66% tall, with a
                // tail that drops from x 0.40 to a point at (0.20, 0.82) and returns to the base.
                // close() joins the last point at (0.18, 0.66) back to the start.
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
                drawPath(
                    path = path,
                    color = color,
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
            }
            BottomNavIcon.Profile -> {
                // Head: a circle centered at 34% height with a radius of 0.145×min side.
                drawCircle(
                    color = color,
                    radius = size.minDimension * 0.145f,
                    center = Offset(center.x, size.height * 0.34f),
                    style = Stroke(width = stroke),
                )
                // Shoulders: angles start at 3 o'clock and grow clockwise, so 200° to 340° covers
                // the top of an oval. The oval spans y 0.50 to 0.96 of the height, so the arc
                // peaks at half height, just under the head.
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
