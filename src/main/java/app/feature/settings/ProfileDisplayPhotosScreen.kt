/*
 * Shows and manages a user's display photos. A composable screen renders the list held in
 * ProfileDisplayPhotosUiState and reports Back, Retry, SetCover and Delete through onAction. A
 * photo picker hands the chosen image to loadPickedPhoto. prepareDisplayPhotoJpeg, with
 * decodeDisplayPhotoBitmap, turns such an image into a fixed 720x960 JPEG of at most 1 MiB and
 * rejects sources smaller than 360x480. The screen only reads state and emits actions, apart from
 * the picker error it keeps in local state.
 */
package app.feature.settings

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Chooses one of three bodies: a spinner, an empty-state prompt, or a two-column grid of cards
 * followed by an add tile and a footer. Picker errors, state.feedback and a Retry button appear in
 * the grid footer when photos exist, and below the body otherwise.
 */
@Composable
fun ProfileDisplayPhotosScreen(
    state: ProfileDisplayPhotosUiState,
    onAction: (ProfileDisplayPhotosScreenAction) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept as a MutableState object, not only as a delegated var, so the state itself can be
    // passed to loadPickedPhoto; that call runs after the picker returns, and anything it writes
    // shows up in the localError reads below.
    val localErrorState = remember { mutableStateOf<String?>(null) }
    var localError by localErrorState
    // The picker result arrives only after the system UI closes; a null uri means nothing was
    // picked, and nothing happens.
    val picker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
        onResult = { uri ->
            if (uri != null) {
                // The JPEG work runs in this scope; a failure to prepare the photo becomes
                // localError instead of crashing.
                scope.launch { loadPickedPhoto(context, uri, onAction, localErrorState) }
            }
        },
    )
    Scaffold(
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .height(56.dp)
                    .padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(
                    onClick = { onAction(ProfileDisplayPhotosScreenAction.Back) },
                    enabled = !state.busy,
                ) { Text("‹ 返回", color = settingsViolet, fontWeight = FontWeight.Bold) }
                Text(
                    text = "展示照片",
                    modifier = Modifier.weight(1f),
                    color = settingsInk,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Shows the current count against state.maxPhotos, for example 2 / 6.
                Text(
                    text = "${state.photos.size} / ${state.maxPhotos}",
                    color = settingsMuted,
                    fontSize = 12.sp,
                )
                Spacer(Modifier.size(10.dp))
            }
        },
        containerColor = settingsBackground,
    ) { padding ->
        var notice = "展示照片用于让别人更直观地认识你。最多上传 6 张，第一张通过审核的照片会作为封面。"
        // Once any photo exists, the intro text is replaced by a hint about the cover and the
        // per-card menu.
        if (state.photos.isNotEmpty()) {
            notice = "第一张通过审核的照片是你的封面。点击照片右上角可以设为封面或删除。"
        }
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            Text(
                text = notice,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                color = settingsMuted,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
            // The spinner replaces the body only when there is nothing else to show. When busy
            // with photos already listed, the grid stays visible and its controls are disabled
            // instead.
            if (state.busy && state.photos.isEmpty()) {
                Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = settingsViolet)
                }
            } else if (state.photos.isEmpty()) {
                EmptyDisplayPhotos(
                    enabled = !state.busy,
                    onClick = {
                        picker.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                        )
                    },
                )
            } else {
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Keys by photoId so each card keeps its remembered menu state and decoded
                    // bitmap when photos are reordered or removed. LazyVerticalGrid requires these
                    // keys to be unique, so two items with the same photoId would fail.
                    items(state.photos, key = { it.photoId }) { photo ->
                        DisplayPhotoCard(
                            photo = photo,
                            busy = state.busy,
                            onAction = onAction,
                        )
                    }
                    // The add tile appears only while the count is below the limit. With maxPhotos
                    // 6 it shows for 1 to 5 photos and disappears at 6; an empty list uses the
                    // empty-state button instead.
                    if (state.photos.size < state.maxPhotos) {
                        item(key = "add") {
                            AddPhotoCard(
                                enabled = !state.busy,
                                onClick = {
                                    picker.launch(
                                        PickVisualMediaRequest(
                                            ActivityResultContracts.PickVisualMedia.ImageOnly
                                        )
                                    )
                                },
                            )
                        }
                    }
                    // Spans every column, so the messages take a full row after the last card.
                    // Placing them inside the grid keeps them scrolling with it, since the grid
                    // takes all the remaining height.
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Column {
                            localError?.let { FeedbackText(it) }
                            state.feedback?.let { FeedbackText(it) }
                            if (state.error != null) {
                                TextButton(onClick = { onAction(ProfileDisplayPhotosScreenAction.Retry) }) {
                                    Text("重试", color = settingsViolet)
                                }
                            }
                        }
                    }
                }
            }
            // Complements the grid footer: with no photos there is no grid, so the same messages
            // are laid out under the spinner or the empty-state panel.
            if (state.photos.isEmpty()) {
                localError?.let { FeedbackText(it) }
                state.feedback?.let { FeedbackText(it) }
                if (state.error != null) {
                    TextButton(
                        onClick = { onAction(ProfileDisplayPhotosScreenAction.Retry) },
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                    ) { Text("重试", color = settingsViolet) }
                }
            }
        }
    }
}

/**
 * Empty-state panel whose single button launches the picker through onClick. When enabled is false
 * the button still renders but ignores taps.
 */
@Composable
private fun EmptyDisplayPhotos(enabled: Boolean, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 18.dp)
            .background(
                Color(0x9FFFFFFF),
                RoundedCornerShape(24.dp),
            )
            .padding(horizontal = 28.dp, vertical = 44.dp),
        horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(width = 154.dp, height = 190.dp)
                .background(settingsSurfaceSubtle, RoundedCornerShape(24.dp)),
            contentAlignment = androidx.compose.ui.Alignment.Center,
        ) {
            Text("▧", color = settingsQuiet, fontSize = 46.sp)
        }
        Spacer(Modifier.height(22.dp))
        Text("添加你的第一张展示照片", color = settingsInk, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(
            text = "建议选择清晰、自然、能看见本人的照片。\n账户头像不会因此改变。",
            color = settingsMuted,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
        Spacer(Modifier.height(18.dp))
        Box(
            modifier = Modifier
                .height(48.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(settingsViolet)
                .clickable(enabled = enabled, onClick = onClick)
                .padding(horizontal = 24.dp),
            contentAlignment = androidx.compose.ui.Alignment.Center,
        ) {
            Text("从相册添加照片", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(10.dp))
        Text("每次添加 1 张 · 最多 6 张", color = settingsQuiet, fontSize = 10.sp)
    }
}

@Composable
internal fun DisplayPhotoCard(
    photo: ProfileDisplayPhotoUiItem,
    busy: Boolean,
    onAction: (ProfileDisplayPhotosScreenAction) -> Unit,
) {
    var menuExpanded by remember { mutableStateOf(false) }
    // Decodes once per byte array and reuses the bitmap across recompositions. Arrays compare by
    // identity, so a new array with equal contents still triggers a new decode. A null result from
    // undecodable bytes leaves only the plain background.
    val bitmap = remember(photo.jpegBytes) {
        BitmapFactory.decodeByteArray(photo.jpegBytes, 0, photo.jpegBytes.size)?.asImageBitmap()
    }
    // The 0.75 aspect ratio matches the 3:4 shape of the 720x960 JPEGs from
    // prepareDisplayPhotoJpeg, so ContentScale.Crop trims little or nothing from them.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(0.75f)
            .clip(RoundedCornerShape(20.dp))
            .background(settingsSurfaceSubtle),
    ) {
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = "展示照片",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        if (photo.isCover) {
            Text(
                text = "封面",
                modifier = Modifier
                    .align(androidx.compose.ui.Alignment.TopStart)
                    .padding(10.dp)
                    .background(Color(0xB818181B), RoundedCornerShape(999.dp))
                    .padding(horizontal = 8.dp, vertical = 5.dp),
                color = Color.White,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // Menu button, disabled while busy so no SetCover or Delete can be sent during an ongoing
        // operation.
        Box(
            modifier = Modifier
                .align(androidx.compose.ui.Alignment.TopEnd)
                .padding(9.dp)
                .size(32.dp)
                .background(Color(0xE6FFFFFF), RoundedCornerShape(16.dp))
                .clickable(enabled = !busy) { menuExpanded = true },
            contentAlignment = androidx.compose.ui.Alignment.Center,
        ) {
            Text("···", color = settingsInk, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
        DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
            // Setting the cover is offered only for an approved photo that is not already the
            // cover; Delete below is offered for every status.
            if (photo.reviewStatus == "approved" && !photo.isCover) {
                DropdownMenuItem(
                    text = { Text("设为封面") },
                    onClick = {
                        menuExpanded = false
                        onAction(ProfileDisplayPhotosScreenAction.SetCover(photo.photoId))
                    },
                )
            }
            DropdownMenuItem(
                text = { Text("删除") },
                onClick = {
                    menuExpanded = false
                    onAction(ProfileDisplayPhotosScreenAction.Delete(photo.photoId))
                },
            )
        }
        // Any reviewStatus other than approved or rejected gets the in-review label, including
        // pending and unknown values. The colour choice below differs: only pending gets the amber
        // tone, so an unknown status shows that label in white.
        Text(
            text = when (photo.reviewStatus) {
                "approved" -> if (photo.isCover) "已通过 · 公开封面" else "已通过"
                "rejected" -> "未通过"
                else -> "审核中"
            },
            modifier = Modifier
                .align(androidx.compose.ui.Alignment.BottomStart)
                .padding(10.dp)
                .background(Color(0x8018181B), RoundedCornerShape(999.dp))
                .padding(horizontal = 8.dp, vertical = 5.dp),
            color = when (photo.reviewStatus) {
                "rejected" -> settingsDanger
                "pending" -> Color(0xFFA96818)
                else -> Color.White
            },
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Grid tile matching the 3:4 shape of DisplayPhotoCard; the whole tile is the tap target.
 */
@Composable
internal fun AddPhotoCard(enabled: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(0.75f)
            .clip(RoundedCornerShape(20.dp))
            .background(Color(0x70FFFFFF))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = androidx.compose.ui.Alignment.Center,
    ) {
        Column(horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally) {
            Text("+", color = settingsViolet, fontSize = 34.sp)
            Text("添加照片", color = settingsMuted, fontSize = 11.sp)
        }
    }
}

/**
 * Shared by localError and state.feedback; both are styled as errors in the danger colour.
 */
@Composable
internal fun FeedbackText(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
        color = settingsDanger,
        fontSize = 12.sp,
        lineHeight = 18.sp,
    )
}

/**
 * Produces a 720x960 JPEG of at most 1 MiB from the picked image, or throws with a short English
 * message. The picker callback drops the message and shows one fixed error text.
 */
internal fun prepareDisplayPhotoJpeg(context: Context, uri: Uri): ByteArray {
    // The decoder rejects sources under 360x480, but its downscaling can shrink the short side, so
    // the size is checked again on the actual bitmap. The 360x480 minimum is half of the 720x960
    // output, so no image is scaled up more than 2x.
    val decoded = decodeDisplayPhotoBitmap(context, uri)
    if (decoded.width < 360 || decoded.height < 480) {
        decoded.recycle()
        error("display photo too small")
    }
    // Largest centered 3:4 region of the decoded image.
    val (cropWidth, cropHeight) = if (decoded.width * 4 > decoded.height * 3) {
        decoded.height * 3 / 4 to decoded.height
    } else {
        decoded.width to decoded.width * 4 / 3
    }
    if (cropWidth < 360 || cropHeight < 480) {
        decoded.recycle()
        error("display photo crop too small")
    }
    // Centres the crop. For 1000x1000 cropped to 750x1000, left is 125 and top is 0. For 600x1200
    // cropped to 600x800, left is 0 and top is 200.
    val left = (decoded.width - cropWidth) / 2
    val top = (decoded.height - cropHeight) / 2
    // Android may return the very same Bitmap from createBitmap or createScaledBitmap when no
    // change is needed, so the recycles below compare identity first. Recycling a bitmap that is
    // still in use would break the next step.
    val cropped = Bitmap.createBitmap(decoded, left, top, cropWidth, cropHeight)
    val output = Bitmap.createScaledBitmap(cropped, 720, 960, true)
    if (cropped !== decoded) decoded.recycle()
    if (output !== cropped) cropped.recycle()
    // The finally block recycles output on every path: when a size fits, when encoding fails and
    // when every quality is too large.
    return try {
        var bytes: ByteArray = ByteArray(0)
        // Step the quality down until the JPEG fits within 1 MiB.
        for (quality in listOf(88, 82, 76, 70, 64)) {
            val buffer = ByteArrayOutputStream()
            // compress returns false when encoding fails, and check turns that into an
            // IllegalStateException.
            check(output.compress(Bitmap.CompressFormat.JPEG, quality, buffer)) { "display photo jpeg encode failed" }
            bytes = buffer.toByteArray()
            if (bytes.size <= 1024 * 1024) return bytes
        }
        error("display photo jpeg too large")
    } finally {
        output.recycle()
    }
}

/**
 * Returns a bitmap whose longest side is at most about 2200 px. It uses ImageDecoder on API 28 and
 * later and a two-pass BitmapFactory decode before that. Both paths reject sources under 360x480
 * before decoding pixels.
 */
private fun decodeDisplayPhotoBitmap(context: Context, uri: Uri): Bitmap {
    val resolver = context.contentResolver
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val source = ImageDecoder.createSource(resolver, uri)
        // The header listener runs before pixels are decoded, so the size check here throws before
        // any full-size bitmap is allocated.
        return ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
            val width = info.size.width
            val height = info.size.height
            if (width < 360 || height < 480) error("display photo too small")
            val largestSide = maxOf(width, height)
            // Scales proportionally so the longest side becomes 2200: a 4000x3000 image gets ratio
            // 0.55 and a 2200x1650 target. coerceAtLeast(1) keeps a very thin image from getting a
            // zero side.
            if (largestSide > 2200) {
                val ratio = 2200f / largestSide
                decoder.setTargetSize(
                    (width * ratio).roundToInt().coerceAtLeast(1),
                    (height * ratio).roundToInt().coerceAtLeast(1),
                )
            }
            // Requests a software-backed bitmap rather than a hardware one, so the later crop,
            // scale and JPEG steps work on ordinary pixel memory.
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
    }
    // This pass reads only the header and fills outWidth and outHeight. BitmapFactory sets them to
    // -1 when the header cannot be decoded, so such input fails the size check as too small.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // A bounds-only decode returns no bitmap; only the stream itself may be missing.
    (resolver.openInputStream(uri) ?: error("display photo input unavailable")).use { input ->
        BitmapFactory.decodeStream(input, null, bounds)
    }
    if (bounds.outWidth < 360 || bounds.outHeight < 480) error("display photo too small")
    // Sample stays a power of two, matching how BitmapFactory treats inSampleSize. Example: for
    // 5000x3000, a sample of 2 still leaves 2500, which is over 2200, so 4 is used, giving about
    // 1250x750.
    var sample = 1
    // Double the sample size until the longest side is at most 2200 px.
    while (maxOf(bounds.outWidth / sample, bounds.outHeight / sample) > 2200) {
        sample *= 2
    }
    val decode = BitmapFactory.Options().apply { inSampleSize = sample }
    // The stream from the bounds pass was consumed and closed, so the uri is opened a second time
    // for the real decode. A null stream and a failed decode both end in the same error.
    return resolver.openInputStream(uri)?.use { input ->
        BitmapFactory.decodeStream(input, null, decode)
    } ?: error("display photo decode failed")
}
