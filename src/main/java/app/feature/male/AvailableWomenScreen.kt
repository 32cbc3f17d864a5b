/*
 * Renders a scrollable directory of profiles as a two-column grid of photo cards, with the
 * loading, empty, error, paging and end-of-list states around it. AvailableWomenScreen reads
 * AvailableWomenUiState and picks which LazyColumn items to emit, handing onAction to each item
 * helper. Cards receive cover photo bytes and a set of finished user ids. CoverPhotoArtwork
 * decodes the bytes off the main thread and shows a spinner until a cover is marked finished, then
 * a drawn placeholder seeded from the profile if nothing decoded. AutoPagingLoader calls
 * onLoadMore when it first appears and each time busy turns false while it stays composed.
 */
package app.feature.male

import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.core.network.AvailableWomanData
import app.core.ui.PresentedError
import app.feature.matching.directoryPresenceLabel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Top bar and hero are always the first two items; the rest of the list depends only on busy,
 * error, items and nextCursor in the state.
 */
@Composable
fun AvailableWomenScreen(
    state: AvailableWomenUiState,
    onAction: (AvailableWomenScreenAction) -> Unit,
) {
    val listState = rememberLazyListState()
    Box(Modifier.fillMaxSize().background(VeyaBackground)) {
        LazyColumn(modifier = Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(bottom = 28.dp)) {
            item(key = "top") { with(AvailableWomenTopBarItem(state, onAction)) { Content() } }
            item(key = "hero") {
                WomenHero()
            }
            when {
                // The branches are checked in order, and the first three cover every empty list:
                // loading beats an error, an error beats the empty view, so the else branch only
                // runs with at least one item.
                state.busy && state.items.isEmpty() -> item(key = "initial-loading") {
                    FullStateLoading()
                }
                state.error != null && state.items.isEmpty() -> item(key = "initial-error") {
                    with(AvailableWomenErrorItem(state, onAction)) { Content() }
                }
                !state.busy && state.items.isEmpty() -> item(key = "empty") {
                    with(AvailableWomenEmptyItem(onAction)) { Content() }
                }
                else -> {
                    // Pairs items for the two-column grid; five items give rows of sizes 2, 2 and
                    // 1, and chunked never yields an empty row.
                    val rows = state.items.chunked(2)
                    // The key joins the row's user ids, for example "7-12". LazyColumn needs keys
                    // to be unique, so each userId has to appear only once across the loaded
                    // items.
                    items(rows.size, key = { index -> rows[index].joinToString("-") { it.userId.toString() } }) { index ->
                        with(AvailableWomenItemContent(rows, state, onAction)) { Content(index) }
                    }
                    // A paging error replaces the auto loader, so a failed page is not requested
                    // again on its own. Retry sends LoadMore while a next page is pending and keeps
                    // the loaded rows.
                    if (state.error != null) {
                        item(key = "paging-error") {
                            with(AvailableWomenPagingErrorItem(state, onAction)) { Content() }
                        }
                    } else if (state.nextCursor != null) {
                        // Putting the cursor in the key makes LazyColumn treat the loader as a new
                        // item for each page, so any state or effect inside it starts over.
                        item(key = "paging-loader-${state.nextCursor}") {
                            with(AvailableWomenAutoPagingItem(state, onAction)) { Content() }
                        }
                    } else {
                        // Reached only with loaded items, no error and no nextCursor.
                        item(key = "end") { EndOfList() }
                    }
                }
            }
        }
    }
}

@Composable
internal fun WomenTopBar(busy: Boolean, onBack: () -> Unit, onRefresh: () -> Unit) {
    // Both buttons are 48dp square inside a 52dp bar that sits below the status bar.
    Row(Modifier.fillMaxWidth().statusBarsPadding().height(52.dp).padding(horizontal = 14.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = onBack, modifier = Modifier.size(48.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) { Text("‹", color = VeyaInk, fontSize = 30.sp, lineHeight = 30.sp); Box(Modifier.width(2.dp)); Text("返回", color = VeyaInk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
        }
        // Refresh is disabled and dimmed while busy, so a reload cannot be started on top of a
        // running one.
        TextButton(onClick = onRefresh, modifier = Modifier.size(48.dp), enabled = !busy) {
            Text("↻", color = if (busy) VeyaQuiet else VeyaMuted, fontSize = 17.sp, fontWeight = FontWeight.Medium)
        }
    }
}

@Composable
internal fun WomenHero() {
    Box(Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 18.dp)) {
        // The oval is placed past the canvas: at 180dp wide it runs from 27dp to 225dp
        // horizontally and starts 9.6dp above the top, so only part of it falls inside the 180 by
        // 96 dp area.
        Canvas(Modifier.align(Alignment.TopEnd).size(width = 180.dp, height = 96.dp)) {
            drawOval(
                brush = Brush.horizontalGradient(listOf(Color.Transparent, VeyaViolet.copy(alpha = 0.08f), Color(0xFFDCCDBA).copy(alpha = 0.10f))),
                topLeft = Offset(size.width * 0.15f, -size.height * 0.10f),
                size = Size(size.width * 1.10f, size.height * 0.92f),
                alpha = 0.95f,
            )
        }
        Column(Modifier.padding(top = 8.dp, bottom = 4.dp)) {
            Text("DISCOVER", color = VeyaQuiet, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
            Spacer(Modifier.height(8.dp))
            Text("遇见她们", color = VeyaInk, fontSize = 34.sp, fontWeight = FontWeight.Bold, lineHeight = 36.sp, letterSpacing = (-0.7).sp)
            Spacer(Modifier.height(8.dp))
            Text("看看大家，遇见聊得来的她。", color = VeyaMuted, fontSize = 13.sp, lineHeight = 20.sp)
        }
    }
}

@Composable
internal fun WomanGridRow(
    women: List<AvailableWomanData>,
    coverPhotoBytes: Map<Long, ByteArray>,
    coverPhotoFinished: Set<Long>,
    onSelect: (Long) -> Unit,
) {
    // maxWidth inside the box is measured after the 20dp padding on each side.
    BoxWithConstraints(Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
        val gap = 12.dp
        // Two cards share the width minus one gap; a 400dp screen gives 360dp inside, so each card
        // is (360 - 12) / 2 = 174dp.
        val itemWidth = (maxWidth - gap) / 2
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
            // Requires a non-empty list; rows from chunked(2) always hold one or two entries.
            val first = women[0]
            WomanEditorialCard(
                data = first,
                width = itemWidth,
                topPadding = 0.dp,
                photoBytes = coverPhotoBytes[first.userId],
                coverFinished = first.userId in coverPhotoFinished,
                onClick = { onSelect(first.userId) },
            )
            if (women.size > 1) {
                val second = women[1]
                // The second card is pushed down 14dp so the columns sit staggered.
                WomanEditorialCard(
                    data = second,
                    width = itemWidth,
                    topPadding = 14.dp,
                    photoBytes = coverPhotoBytes[second.userId],
                    coverFinished = second.userId in coverPhotoFinished,
                    onClick = { onSelect(second.userId) },
                )
            } else {
                // Holds the empty half so a lone card keeps the same width as in a full row.
                Spacer(Modifier.width(itemWidth))
            }
        }
    }
    // Adds 12dp after the grid row, outside the padded box.
    Spacer(Modifier.height(12.dp))
}

@Composable
private fun WomanEditorialCard(data: AvailableWomanData, width: Dp, topPadding: Dp, photoBytes: ByteArray?, coverFinished: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(25.dp)
    // Joins birth year and city with a dot, dropping a blank city or one equal to UNSET in any
    // case. Birth year 1995 with city " unset " gives "1995年"; both missing gives an empty string,
    // which hides the subtitle below.
    val subtitle = listOfNotNull(data.birthYear?.let { "${it}年" }, data.cityCode?.trim()?.takeIf { it.isNotBlank() && !it.equals("UNSET", ignoreCase = true) }).joinToString(" · ")
    // Combines id and nickname so the fallback art differs between profiles and stays the same for
    // one profile.
    val photoSeed = "${data.userId}:${data.nickname.orEmpty()}"
    val name = data.nickname?.takeIf { it.isNotBlank() } ?: "新朋友"
    val bio = data.bio?.trim()?.takeIf { it.isNotBlank() }
    val presenceLabel = directoryPresenceLabel(data.presenceStatus)
    // The shadow comes before the clip so it draws outside the rounded shape, and clickable comes
    // after the clip so its ripple stays inside it. At a 0.75 ratio a 174dp card is 232dp tall.
    Box(
        Modifier
            .padding(top = topPadding)
            .width(width)
            .aspectRatio(0.75f)
            .shadow(9.dp, shape)
            .clip(shape)
            .background(Color(0xFFD2C5BA))
            .border(0.7.dp, Color.White.copy(alpha = 0.36f), shape)
            .clickable(onClick = onClick),
    ) {
        // Children stack in order: photo, darkening gradient, presence badge at the top, then the
        // name panel at the bottom.
        CoverPhotoArtwork(photoBytes = photoBytes, coverFinished = coverFinished, seed = photoSeed, modifier = Modifier.fillMaxSize())
        // With four stops the top half stays clear and the darkening builds toward the bottom,
        // where the text panel sits.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, Color.Transparent, Color.Black.copy(alpha = 0.08f), Color.Black.copy(alpha = 0.72f)))))
        Row(
            Modifier.align(Alignment.TopStart).padding(start = 13.dp, top = 14.dp).clip(RoundedCornerShape(20.dp)).background(Color.Black.copy(alpha = 0.56f)).padding(horizontal = 9.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The dot is green only when directoryPresenceLabel returns exactly the label tested
            // here; every other label gets grey.
            Box(Modifier.size(6.dp).background(if (presenceLabel == "在线") Color(0xFF6DDBA0) else Color(0xFFB8B8B8), CircleShape))
            Text(presenceLabel, color = Color.White.copy(alpha = 0.88f), fontSize = 9.sp, fontWeight = FontWeight.SemiBold)
        }
        Column(
            Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(11.dp)
                .clip(RoundedCornerShape(17.dp))
                .background(Color(0xFF1F1B19).copy(alpha = 0.28f))
                .border(0.7.dp, Color.White.copy(alpha = 0.14f), RoundedCornerShape(17.dp))
                .padding(horizontal = 11.dp, vertical = 10.dp),
        ) {
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(name, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, lineHeight = 18.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (subtitle.isNotBlank()) Text(subtitle, color = Color.White.copy(alpha = 0.64f), fontSize = 8.5.sp, lineHeight = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Compares the raw presenceStatus, not the label, and adds one extra line only for the
            // value busy.
            if (data.presenceStatus == "busy") {
                Spacer(Modifier.height(4.dp))
                Text("暂不可邀请", color = Color.White.copy(alpha = 0.82f), fontSize = 9.sp)
            }
            if (bio != null) {
                Spacer(Modifier.height(6.dp))
                Text(bio, color = Color.White.copy(alpha = 0.74f), fontSize = 9.5.sp, lineHeight = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

@Composable
private fun CoverPhotoArtwork(
    photoBytes: ByteArray?,
    coverFinished: Boolean,
    seed: String,
    modifier: Modifier = Modifier,
) {
    // The decode restarts whenever photoBytes changes. Array keys compare by reference, so a new
    // array with the same content also triggers a fresh decode.
    val decoded by produceState<ImageBitmap?>(initialValue = null, photoBytes) {
        // Decoding happens off the main thread.
        value = withContext(Dispatchers.Default) {
            // Null bytes, or bytes BitmapFactory cannot decode, leave the value null.
            photoBytes?.let { bytes -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() }
        }
    }
    val image = decoded
    // A decoded image always wins; without one the spinner shows until the caller marks the cover
    // finished, and only then the drawn fallback.
    when {
        image != null -> Image(bitmap = image, contentDescription = null, modifier = modifier, contentScale = ContentScale.Crop)
        !coverFinished -> CoverPhotoLoading(modifier)
        else -> EditorialPhotoFallback(seed, modifier)
    }
}

@Composable
private fun CoverPhotoLoading(modifier: Modifier) {
    Box(
        modifier.background(Brush.linearGradient(listOf(Color(0xFFD8CCC2), Color(0xFFC8B9AE)))),
        contentAlignment = Alignment.Center,
    ) {
        // Sits on a muted gradient filling the card, so the spinner stands in for the photo area.
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = VeyaViolet.copy(alpha = 0.72f),
            strokeWidth = 1.5.dp,
        )
    }
}

@Composable
private fun EditorialPhotoFallback(seed: String, modifier: Modifier = Modifier) {
    // Six palettes of four colors. Masking with Int.MAX_VALUE clears the sign bit, which abs
    // cannot do for Int.MIN_VALUE; a hashCode of -7 becomes 2147483641, and 2147483641 % 6 = 1
    // picks the second palette.
    val palettes = listOf(
        listOf(0xFFBFAFA4, 0xFF8A756A, 0xFFE1CFC1, 0xFF5B4A43), listOf(0xFFB9B3C6, 0xFF7D748D, 0xFFD7D1E2, 0xFF4C4658), listOf(0xFFC9AAA1, 0xFF9A7168, 0xFFE4C8BF, 0xFF654B45),
        listOf(0xFFB8C0B8, 0xFF78847A, 0xFFD9DFD8, 0xFF465149), listOf(0xFFC4B8AA, 0xFF8D7A67, 0xFFE0D4C6, 0xFF594C40), listOf(0xFFB4BCC8, 0xFF737E90, 0xFFD7DDE6, 0xFF46505F),
    )
    // The seed picks a stable palette for each profile.
    val colors = palettes[(seed.hashCode() and Int.MAX_VALUE) % palettes.size].map(::Color)
    // Colors 0 and 1 fill the background gradient, 2 the light circle and upper oval, 3 the large
    // middle oval, so every palette needs four entries.
    Canvas(modifier.background(Brush.linearGradient(listOf(colors[0], colors[1])))) {
        drawCircle(color = colors[2], radius = size.minDimension * 0.12f, center = Offset(size.width * 0.78f, size.height * 0.19f), alpha = 0.24f)
        drawOval(color = colors[3], topLeft = Offset(size.width * 0.20f, size.height * 0.24f), size = Size(size.width * 0.60f, size.height * 0.58f), alpha = 0.22f)
        drawOval(color = colors[2], topLeft = Offset(size.width * 0.31f, size.height * 0.18f), size = Size(size.width * 0.38f, size.height * 0.36f), alpha = 0.50f)
        // This dark oval runs from 58% to 110% of the height, so its lower part lies past the
        // canvas bottom.
        drawOval(color = Color.Black, topLeft = Offset(size.width * 0.18f, size.height * 0.58f), size = Size(size.width * 0.64f, size.height * 0.52f), alpha = 0.10f)
    }
}

@Composable
internal fun AutoPagingLoader(busy: Boolean, onLoadMore: () -> Unit) {
    // The effect restarts on each change of busy. Entering with busy false loads at once; the
    // caller setting busy true restarts it without a call; busy turning false again asks for the
    // next page if the loader is still composed.
    LaunchedEffect(busy) {
        if (!busy) onLoadMore()
    }
    // Fixed at 58dp so the row height stays stable while pages load.
    Row(Modifier.fillMaxWidth().height(58.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), color = VeyaViolet, strokeWidth = 1.5.dp)
        Spacer(Modifier.width(9.dp))
        Text("正在加载更多", color = VeyaQuiet, fontSize = 10.sp)
    }
}

@Composable
internal fun PagingError(error: PresentedError, onRetry: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(error.message, color = VeyaDanger, fontSize = 11.sp, lineHeight = 17.sp)
        Spacer(Modifier.height(6.dp))
        // Uses the error's recovery label when present, else the default retry text.
        TextButton(onClick = onRetry) { Text(error.recoveryLabel ?: "重试", color = VeyaViolet, fontSize = 11.sp, fontWeight = FontWeight.SemiBold) }
    }
}

@Composable
internal fun EndOfList() {
    Box(Modifier.fillMaxWidth().height(48.dp), contentAlignment = Alignment.Center) { Text("暂时看到这里", color = VeyaQuiet, fontSize = 10.sp) }
}

@Composable
internal fun FullStateLoading() {
    // Fixed height keeps the hero in place while the first page loads; the empty and error views
    // use 390dp.
    Column(Modifier.fillMaxWidth().height(360.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        CircularProgressIndicator(modifier = Modifier.size(28.dp), color = VeyaViolet, strokeWidth = 1.7.dp)
        Spacer(Modifier.height(16.dp))
        Text("正在看看大家", color = VeyaInk, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(7.dp))
        Text("稍等一下。", color = VeyaMuted, fontSize = 12.sp)
    }
}

@Composable
internal fun FullStateEmpty(onClick: () -> Unit) {
    // Same layout as the error view, with fixed texts; the action label and callback come from the
    // caller.
    DiscoveryState("现在有点安静", "暂时还没有可以展示的资料，过一会儿再来看看。", "再看看", onClick)
}

@Composable
internal fun FullStateError(e: PresentedError, onClick: () -> Unit) {
    // Shows the error's own message and its recovery label, or the default retry text when there
    // is none.
    DiscoveryState("暂时没加载出来", e.message, e.recoveryLabel ?: "重试", onClick)
}

@Composable
private fun DiscoveryState(title: String, message: String, actionLabel: String, onClick: () -> Unit) {
    // Fixed 390dp height with 42dp side padding centers the art and texts in a block of stable
    // size.
    Column(Modifier.fillMaxWidth().height(390.dp).padding(horizontal = 42.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Canvas(Modifier.size(128.dp)) {
            drawCircle(color = VeyaViolet.copy(alpha = 0.08f), radius = size.minDimension * 0.48f, center = center, style = Stroke(width = 1.dp.toPx()))
            drawCircle(color = VeyaViolet, radius = size.minDimension * 0.075f, center = Offset(size.width * 0.37f, size.height * 0.50f), alpha = 0.90f)
            drawCircle(color = Color(0xFFDCCDBA), radius = size.minDimension * 0.065f, center = Offset(size.width * 0.63f, size.height * 0.52f), alpha = 0.95f)
        }
        Spacer(Modifier.height(22.dp))
        Text(title, color = VeyaInk, fontSize = 21.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(message, color = VeyaMuted, fontSize = 12.sp, lineHeight = 19.sp)
        Spacer(Modifier.height(12.dp))
        TextButton(onClick = onClick) { Text(actionLabel, color = VeyaViolet, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
    }
}

/**
 * VeyaInk is internal so other files in the module can use it; the other colors are private to
 * this file.
 */
private val VeyaBackground = Color(0xFFF7F4EF)
internal val VeyaInk = Color(0xFF161412)
private val VeyaMuted = Color(0xFF7B746D)
private val VeyaQuiet = Color(0xFFA59D95)
private val VeyaViolet = Color(0xFF6255D8)
private val VeyaVioletLight = Color(0xFFB5AAFF)
private val VeyaDanger = Color(0xFFB93A48)
