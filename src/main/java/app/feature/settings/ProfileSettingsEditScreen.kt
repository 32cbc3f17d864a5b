/*
 * Renders the profile edit page and turns user edits and button presses into
 * ProfileSettingsEditScreenAction calls for the parent, which owns ProfileSettingsEditUiState and
 * passes it back in; the screen keeps no editable state of its own. A picked photo goes through
 * prepareProfileAvatarJpeg on the IO dispatcher, which decodes it with a size cap, center-crops it
 * to a square, scales it and JPEG-encodes it under a byte limit. Only the finished bytes reach the
 * parent, as AvatarSelected. AccountAvatar shows those bytes when the type is "uploaded" and they
 * decode, and otherwise draws a preset face whose palette is picked from a hash of the avatar id.
 * While state.busy is true, editing, picking and saving are disabled.
 */
package app.feature.settings

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/**
 * Tag shared by every logcat line of the avatar pick pipeline below; the messages carry only
 * status, exception class name and a size bucket.
 */
private const val PROFILE_AVATAR_LOG_TAG = "VeyaAvatar"

/**
 * Top-level public colors used throughout this screen and its helper composables.
 */
val SettingsBackground = Color(0xFFF7F6F3)
val SettingsSurface = Color.White
val SettingsSurfaceSubtle = Color(0xFFF1F0ED)
val SettingsInk = Color(0xFF18181B)
val SettingsMuted = Color(0xFF686870)
val SettingsQuiet = Color(0xFF92929A)
val SettingsDivider = Color(0xFFE6E4DF)
val SettingsViolet = Color(0xFF6558E8)
val SettingsVioletSoft = Color(0xFFEEECFF)
val SettingsDanger = Color(0xFFB93A48)

/**
 * 个人设置子页面：编辑资料（头像 / 昵称 / 个人简介）。
 *
 * - 昵称必填（trimmed 非空），其余选填；
 * - 性别展示「已确认 · 不可自行修改」，出生年份暂不开放修改；
 * - 头像可从本地相册选择图片，预览复用 [AccountAvatar]；
 * - 由父容器传入 [ProfileSettingsEditUiState]，内部自取 activity 结果 launcher。
 */
@Composable
fun ProfileSettingsEditScreen(
    state: ProfileSettingsEditUiState,
    onAction: (ProfileSettingsEditScreenAction) -> Unit,
) {
    // Captured so prepareProfileAvatarJpeg can reach the contentResolver for the picked uri.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The picker hands back null when the user backs out without choosing, and in that case
    // nothing happens.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        if (uri != null) {
            // The coroutine is tied to this composition, so leaving the screen cancels an
            // in-progress preparation.
            scope.launch {
                // Checked before any decoding, so no image work is spent when the upload target is
                // not configured.
                if (!NetworkConfig.ossConfigured) {
                    Log.w(PROFILE_AVATAR_LOG_TAG, "selected=file status=failed reason=oss-disabled")
                    onAction(ProfileSettingsEditScreenAction.AvatarFailed("头像存储服务未配置，已取消上传"))
                    return@launch
                }
                Log.d(PROFILE_AVATAR_LOG_TAG, "selected=file status=preparing")
                // Every failure inside preparation is folded into one AvatarFailed message, so the
                // user never sees the specific cause. That covers a too-small image, an unreadable
                // stream, a decode or encode failure, or output over 1 MB.
                val jpeg = runCatching {
                    withContext(Dispatchers.IO) { prepareProfileAvatarJpeg(context, uri) }
                }.getOrElse { throwable ->
                    Log.w(
                        PROFILE_AVATAR_LOG_TAG,
                        "selected=file status=failed reason=${throwable::class.java.simpleName}",
                    )
                    onAction(ProfileSettingsEditScreenAction.AvatarFailed("头像处理失败，请重新选择图片"))
                    return@launch
                }
                // Logs only the value AvatarAssetLimits.sizeBucket derives from the byte count,
                // not the bytes themselves.
                Log.d(
                    PROFILE_AVATAR_LOG_TAG,
                    "selected=file prepared=true sizeBucket=${AvatarAssetLimits.sizeBucket(jpeg.size)}",
                )
                // The screen only prepares the JPEG; storing or uploading it is left to whoever
                // handles this action.
                onAction(ProfileSettingsEditScreenAction.AvatarSelected(jpeg))
            }
        }
    }
    // Whitespace does not count as a nickname. For example, "  " trims to empty and disables both
    // save controls, as does any busy state.
    val canSave = !state.busy && state.nickname.trim().isNotEmpty()

    Scaffold(
        containerColor = SettingsBackground,
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .height(54.dp)
                    .padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // Cancel is blocked while busy, so an in-flight save cannot be abandoned from this
                // button.
                TextButton(
                    enabled = !state.busy,
                    onClick = { onAction(ProfileSettingsEditScreenAction.Cancel) },
                ) {
                    Text("取消", color = SettingsMuted)
                }
                Text(
                    text = "编辑资料",
                    color = SettingsInk,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Shares canSave with the large bottom button, so both save entry points enable
                // and disable together.
                TextButton(
                    enabled = canSave,
                    onClick = { onAction(ProfileSettingsEditScreenAction.Save) },
                ) {
                    Text(
                        "保存",
                        color = SettingsInk,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(bottom = 28.dp),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier
                        .size(104.dp)
                        .clickable(enabled = !state.busy) {
                            // ImageOnly limits the system picker to images. The same request is
                            // launched from the "更换头像" button below.
                            avatarPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        },
                ) {
                    // Freshly picked bytes force the "uploaded" type, so the preview shows the new
                    // image before anything is saved.
                    val previewAvatarType = if (state.pendingAvatarJpeg != null) "uploaded" else state.avatarType
                    // Pending bytes win over the current avatar bytes; with neither, AccountAvatar
                    // falls back to the preset drawing.
                    AccountAvatar(
                        avatarType = previewAvatarType,
                        avatarId = state.avatarKey,
                        avatarJpeg = state.pendingAvatarJpeg ?: state.currentAvatarJpeg,
                        modifier = Modifier.fillMaxSize(),
                    )
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .size(32.dp)
                            .background(SettingsInk, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("+", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    }
                }
                TextButton(
                    enabled = !state.busy,
                    onClick = { avatarPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                ) {
                    Text("更换头像", color = SettingsViolet, fontWeight = FontWeight.SemiBold)
                }
            }

            Column(modifier = Modifier.padding(horizontal = 20.dp)) {
                FieldLabel("昵称")
                OutlinedTextField(
                    value = state.nickname,
                    onValueChange = { onAction(ProfileSettingsEditScreenAction.NicknameChanged(it.take(40))) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.busy,
                    singleLine = true,
                    shape = RoundedCornerShape(16.dp),
                    supportingText = {
                        Text("${state.nickname.length}/40", color = SettingsQuiet, fontSize = 11.sp)
                    },
                )

                FieldLabel("个人简介")
                OutlinedTextField(
                    value = state.bio,
                    onValueChange = { onAction(ProfileSettingsEditScreenAction.BioChanged(it.take(60))) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.busy,
                    placeholder = { Text("写一句你想对真诚陪伴者说的话") },
                    supportingText = {
                        Text("${state.bio.length}/60", color = SettingsQuiet, fontSize = 11.sp)
                    },
                    minLines = 3,
                    maxLines = 4,
                    shape = RoundedCornerShape(16.dp),
                )

                FieldLabel("性别")
                ReadOnlyProfileField(
                    label = if (state.role == "female") "女性" else "男性",
                    hint = "已确认 · 不可自行修改",
                )

                FieldLabel("出生年份")
                ReadOnlyProfileField(
                    label = state.birthYear?.let { "$it 年" } ?: "—",
                    hint = "本阶段暂不开放修改",
                )

                Spacer(Modifier.height(18.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(SettingsVioletSoft, RoundedCornerShape(16.dp))
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                ) {
                    Text(
                        text = "账户头像与女性公开展示照片相互独立。修改这里的头像，不会替换女性主页中的展示照片。",
                        color = Color(0xFF655E78),
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    )
                }

                // Feedback and the error card are independent, so both can show at once.
                state.feedback?.let { feedback ->
                    Spacer(Modifier.height(14.dp))
                    Text(feedback, color = SettingsDanger, fontSize = 12.sp, lineHeight = 18.sp)
                }

                val error = state.error
                // The error card's Retry button has no busy check, unlike the other controls.
                if (error != null) {
                    Spacer(Modifier.height(14.dp))
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color(0xFFFFF4F1), RoundedCornerShape(16.dp))
                            .padding(14.dp),
                    ) {
                        Text("暂时无法保存", color = SettingsInk, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(4.dp))
                        Text("刚刚没有连接成功，请重试一次。", color = SettingsMuted, fontSize = 12.sp, lineHeight = 18.sp)
                        TextButton(
                            onClick = { onAction(ProfileSettingsEditScreenAction.Retry) },
                        ) {
                            Text("重试", color = SettingsQuiet)
                        }
                    }
                }

                Spacer(Modifier.height(20.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                        .clip(RoundedCornerShape(17.dp))
                        .background(SettingsInk)
                        .clickable(enabled = canSave) { onAction(ProfileSettingsEditScreenAction.Save) },
                    contentAlignment = Alignment.Center,
                ) {
                    // The spinner replaces the label while busy; the click is already disabled
                    // then through canSave.
                    if (state.busy) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                    } else {
                        Text("保存修改", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

@Composable
private fun FieldLabel(label: String) {
    // The spacer belongs to the label, so every field gets the same 14dp gap above its caption.
    Spacer(Modifier.height(14.dp))
    Text(
        text = label,
        color = SettingsMuted,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(horizontal = 2.dp, vertical = 6.dp),
    )
}

/** 性别 / 出生年份这种只读字段：仅展示当前值 + 灰色说明。 */
@Composable
private fun ReadOnlyProfileField(label: String, hint: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .background(SettingsSurfaceSubtle, RoundedCornerShape(16.dp))
            .padding(horizontal = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = label,
            color = SettingsInk,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f),
        )
        Text(hint, color = SettingsQuiet, fontSize = 11.sp)
    }
}

@Composable
fun AccountAvatar(
    avatarType: String,
    avatarId: String?,
    avatarJpeg: ByteArray?,
    modifier: Modifier = Modifier,
) {
    // Keyed on the array reference, so the decode reruns only when a different ByteArray is
    // passed, not on every recomposition.
    val uploadedBitmap = remember(avatarJpeg) {
        // Bytes that fail to decode yield null here, which sends the avatar down the preset
        // branch.
        avatarJpeg?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
    }
    // Both conditions are required: an "uploaded" type with undecodable bytes still draws the
    // preset face.
    if (avatarType == "uploaded" && uploadedBitmap != null) {
        Image(
            bitmap = uploadedBitmap,
            contentDescription = "头像",
            modifier = modifier.clip(CircleShape),
            contentScale = ContentScale.Crop,
        )
    } else {
        // A null id falls back to an empty string, so a palette is still chosen.
        PresetAccountAvatar(avatarId ?: "", modifier)
    }
}

@Composable
private fun PresetAccountAvatar(avatarId: String, modifier: Modifier = Modifier) {
    val palettes = listOf(
        listOf(Color(0xFFEEE3D5), Color(0xFFD7C6B4), Color(0xFF3A302D), Color(0xFFEBC6AC), Color(0xFF756B64)),
        listOf(Color(0xFFE4ECE9), Color(0xFFC8D8D3), Color(0xFF293633), Color(0xFFDDB99D), Color(0xFF788F89)),
        listOf(Color(0xFFF1E1D7), Color(0xFFE2C8B9), Color(0xFF563930), Color(0xFFEFC4A6), Color(0xFFB67662)),
        listOf(Color(0xFFE7E2F2), Color(0xFFD7CFEA), Color(0xFF40364B), Color(0xFFE2BFA7), Color(0xFF89799C)),
        listOf(Color(0xFFE5E8DE), Color(0xFFCDD4C6), Color(0xFF282A29), Color(0xFFDBB79B), Color(0xFF77816F)),
        listOf(Color(0xFFE4E8EF), Color(0xFFCDD5E1), Color(0xFF303948), Color(0xFFE0BCA2), Color(0xFF78879F)),
    )
    // The same id always maps to the same one of the six palettes, because String.hashCode is
    // stable.
    val palette = palettes[kotlin.math.abs(avatarId.hashCode()) % palettes.size]
    // Later shapes paint over earlier ones: background, a faded top-right circle, body oval, head,
    // hair oval over the crown, two eyes and a mouth stroke. All positions are fractions of the
    // canvas size, so the face scales with any avatar size.
    Canvas(modifier = modifier.clip(CircleShape)) {
        drawRect(palette[0])
        drawCircle(palette[1], radius = size.minDimension * 0.18f, center = Offset(size.width * 0.8f, size.height * 0.2f), alpha = 0.55f)
        drawOval(
            color = palette[4],
            topLeft = Offset(size.width * 0.14f, size.height * 0.58f),
            size = Size(size.width * 0.72f, size.height * 0.50f),
        )
        drawCircle(palette[3], radius = size.minDimension * 0.205f, center = Offset(size.width * 0.50f, size.height * 0.38f))
        drawOval(palette[2], topLeft = Offset(size.width * 0.29f, size.height * 0.10f), size = Size(size.width * 0.44f, size.height * 0.27f))
        drawCircle(palette[2], radius = size.minDimension * 0.016f, center = Offset(size.width * 0.43f, size.height * 0.39f))
        drawCircle(palette[2], radius = size.minDimension * 0.016f, center = Offset(size.width * 0.57f, size.height * 0.39f))
        drawLine(
            color = Color(0xFF9B685F),
            start = Offset(size.width * 0.46f, size.height * 0.49f),
            end = Offset(size.width * 0.54f, size.height * 0.49f),
            strokeWidth = 2.dp.toPx(),
            cap = StrokeCap.Round,
        )
    }
}

// ── 头像裁切压缩 ──────────────────────────────────────────
// 把用户选的图片统一处理成「正方形中心裁切 + 边长 256..720 + JPEG ≤ 1MB」字节。

internal fun prepareProfileAvatarJpeg(context: Context, uri: Uri): ByteArray {
    // The bitmap comes back with its long edge capped near 1800 px by either decoder path.
    val decoded = decodeProfileAvatarBitmap(context, uri)
    // Inputs under 64 px on either side are rejected; the bitmap is recycled first, since error()
    // throws past any later cleanup.
    if (decoded.width < 64 || decoded.height < 64) {
        decoded.recycle()
        error("avatar too small")
    }
    // Example: a 1200×800 image gives edge 800, left 200, top 0, so the middle 800×800 square is
    // kept.
    val edge = minOf(decoded.width, decoded.height)
    val left = (decoded.width - edge) / 2
    val top = (decoded.height - edge) / 2
    val cropped = Bitmap.createBitmap(decoded, left, top, edge, edge)
    // Edges outside 256..720 are clamped. The 800 px square above is scaled down to 720, and a
    // 100×150 image (edge 100) is scaled up to 256.
    val targetEdge = edge.coerceIn(256, 720)
    val output = if (cropped.width == targetEdge && cropped.height == targetEdge) {
        cropped
    } else {
        Bitmap.createScaledBitmap(cropped, targetEdge, targetEdge, true)
    }
    // createBitmap and createScaledBitmap can return their input unchanged, so a source is
    // recycled only when a distinct bitmap replaced it.
    if (cropped !== decoded) decoded.recycle()
    if (output !== cropped) cropped.recycle()
    try {
        // Quality steps down from 88 to 64, and the first encoding at or under 1,048,576 bytes is
        // returned.
        for (quality in listOf(88, 80, 72, 64)) {
            val stream = ByteArrayOutputStream()
            val ok = output.compress(Bitmap.CompressFormat.JPEG, quality, stream)
            if (!ok) error("avatar jpeg encode failed")
            val bytes = stream.toByteArray()
            if (bytes.size <= 1024 * 1024) return bytes
        }
        // Reached only when all four qualities still exceed the limit.
        error("avatar jpeg too large")
    } finally {
        // Runs on both return and throw. The returned bytes are a separate array from toByteArray,
        // so they outlive the bitmap.
        output.recycle()
    }
}

private fun decodeProfileAvatarBitmap(context: Context, uri: Uri): Bitmap {
    val resolver = context.contentResolver
    // API 28 and up use ImageDecoder; older devices fall through to the two-pass BitmapFactory
    // path below.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val source = ImageDecoder.createSource(resolver, uri)
        // The header listener runs after the size is known and before pixels are allocated, so the
        // size checks and target size apply before any memory is spent.
        return ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
            val width = info.size.width
            val height = info.size.height
            if (width < 64 || height < 64) {
                error("avatar too small")
            }
            val longEdge = maxOf(width, height)
            // Example: 4000×3000 gives scale 0.45 and a target of 1800×1350. The max(1, …) guards
            // keep a very thin image from rounding a side to zero.
            if (longEdge > 1800) {
                val scale = 1800f / longEdge.toFloat()
                decoder.setTargetSize(
                    kotlin.math.max(1, (width * scale).roundToInt()),
                    kotlin.math.max(1, (height * scale).roundToInt()),
                )
            }
            // Requests a software bitmap so the pixels sit in ordinary memory for the cropping,
            // scaling and compressing in prepareProfileAvatarJpeg.
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
    }
    // 先只读取尺寸（inJustDecodeBounds 时 decodeStream 总返回 null），再按 2 的幂采样解码
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // A null stream from the resolver means the uri cannot be read, and it is raised as an error
    // right away.
    resolver.openInputStream(uri)?.use { input ->
        BitmapFactory.decodeStream(input, null, bounds)
        // Returning Unit makes the use block non-null, so the elvis fires only for a missing
        // stream, not for decodeStream's null result in bounds mode.
        Unit
    } ?: error("avatar input unavailable")
    if (bounds.outWidth < 64 || bounds.outHeight < 64) {
        error("avatar too small")
    }
    var sampleSize = 1
    // Sample size doubles until both sides fit within 1800. Example: 5000×3000 tries 1 (5000),
    // then 2 (2500), then 4 (1250), and stops at 4.
    while (maxOf(bounds.outWidth / sampleSize, bounds.outHeight / sampleSize) > 1800) {
        sampleSize *= 2
    }
    val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
    // A fresh stream is opened because the bounds pass already consumed the first one.
    val decoded = resolver.openInputStream(uri)?.use { input ->
        BitmapFactory.decodeStream(input, null, options)
    }
    // A null stream or a null decode both end here as "avatar decode failed".
    return decoded ?: error("avatar decode failed")
}
