/*
 * Renders the profile setup screen, where the user picks a gender role, a nickname, a birth year
 * and either a drawn preset avatar or an uploaded photo, then submits. Profile data arrives in
 * ProfileEditUiState and role data in RoleSelectionUiState, and every change goes back out through
 * ProfileEditScreenAction or RoleSelectionScreenAction callbacks. Only dialog visibility, the
 * nickname being typed and the avatar error are held locally. A picked photo goes from the system
 * media picker through prepareAvatarJpeg on the IO dispatcher, which uses decodeAvatarBitmap,
 * crops the image square, resizes it and JPEG-encodes it within 1 MiB before sending it as
 * AvatarSelected. Preview bytes that come back in state are shown by UploadedAvatarPreview;
 * without them, PresetAvatar paints a shape picture chosen from a seed.
 */
package app.feature.profile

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
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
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
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.feature.auth.RoleSelectionScreenAction
import app.feature.auth.RoleSelectionUiState
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Log tag used only when preparing a picked photo throws.
 */
private const val AVATAR_LOG_TAG = "VeyaAvatar"

/**
 * Screen palette. The internal colors can be used by other files in the module, and the private
 * ones only here.
 */
private val VeyaBackground = Color(0xFFF8F6F1)
internal val VeyaInk = Color(0xFF1B1917)
private val VeyaMuted = Color(0xFF7A746E)
internal val VeyaQuiet = Color(0xFFA59F98)
private val VeyaLine = Color(0xFFE9E4DE)
internal val VeyaViolet = Color(0xFF6256DD)
private val VeyaDisabled = Color(0xFFD7D2CC)

/**
 * Draws the whole form and up to three dialogs. It does not change profile or role data itself:
 * each edit, pick or confirm is sent to onProfileAction or onRoleAction, and the new values are
 * expected back through state and roleState on a later recomposition.
 */
@Suppress("LongParameterList")
@Composable
fun ProfileEditScreen(
    state: ProfileEditUiState,
    roleState: RoleSelectionUiState,
    onProfileAction: (ProfileEditScreenAction) -> Unit,
    onRoleAction: (RoleSelectionScreenAction) -> Unit
) {
    var yearDialogOpen by remember { mutableStateOf(false) }
    var nicknameDialogOpen by remember { mutableStateOf(false) }
    // Working copy for the nickname dialog. It is filled from draft.nickname each time the dialog
    // opens, so cancelling throws away whatever was typed.
    var nicknameDraft by remember { mutableStateOf("") }
    // Set when photo preparation fails and cleared at the start of the next successful pick, so an
    // old message never stays next to a new attempt.
    var avatarError by remember { mutableStateOf<String?>(null) }

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val draft = state.draft
    // Any one of the four flags disables the role rows, the info rows, the photo picker and the
    // submit button, and switches the button label to its saving text.
    val busy = state.busy || roleState.busy || state.identityLoading || state.avatarUploading
    val selectedRole = roleState.selectedRole
    // True as soon as preview bytes exist, which can be before the upload has produced a file id.
    val hasAvatar = state.avatarPreviewJpeg != null
    // Every condition must hold. For example, a selected role, a non-blank preset id and a
    // four-character birth year still leave submit disabled while a preview exists but
    // avatarFileId is blank, which keeps an unfinished upload from being submitted.
    val canSubmit = selectedRole != null &&
        draft.identityPresetId.isNotBlank() &&
        draft.birthYear.length == 4 &&
        (!hasAvatar || draft.avatarFileId.isNotBlank()) &&
        !busy

    // The media picker result arrives here on the main thread. Decoding and encoding move to a
    // coroutine tied to this composition.
    val pickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) {
            // A null uri means the picker was closed without a choice, so nothing changes,
            // including any earlier error.
            avatarError = null
            scope.launch {
                try {
                    // Decoding, scaling and JPEG compression block, so they run on Dispatchers.IO.
                    // Only the finished byte array returns to the caller's context.
                    val jpeg = withContext(Dispatchers.IO) {
                        prepareAvatarJpeg(context, uri)
                    }
                    // Reached only when preparation succeeded. The bytes are handed over and the
                    // screen waits for the preview and upload state to come back.
                    onProfileAction(ProfileEditScreenAction.AvatarSelected(jpeg))
                } catch (e: Exception) {
                    Log.w(AVATAR_LOG_TAG, "avatar prepare failed", e)
                    avatarError = "头像处理失败，请换一张照片"
                }
            }
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = VeyaBackground) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 16.dp)
        ) {
            Spacer(Modifier.height(32.dp))
            Text(
                text = "完善你的资料",
                color = VeyaInk,
                fontSize = 24.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 32.sp
            )
            Spacer(Modifier.height(24.dp))
            Text(
                text = "帮助我们和你的伴侣放心相处",
                color = VeyaMuted,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
                lineHeight = 19.sp
            )
            Spacer(Modifier.height(24.dp))

            // Two-segment pill. The first segment has no click handler. The second opens the
            // picker and is filled dark once a preview exists.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .border(0.5.dp, VeyaLine, RoundedCornerShape(999.dp))
                    .background(Color(0xFFFFFCF5))
                    .padding(3.dp)
            ) {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(34.dp)
                        .clip(RoundedCornerShape(999.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "定制形象",
                        color = VeyaMuted,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(34.dp)
                        .then(if (hasAvatar) Modifier.background(VeyaInk, RoundedCornerShape(999.dp)) else Modifier)
                        .clip(RoundedCornerShape(999.dp))
                        .clickable(enabled = !state.avatarUploading && !busy) {
                            pickerLauncher.launch(
                                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                            )
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "上传头像",
                        color = if (hasAvatar) Color.White else VeyaMuted,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }

            Spacer(Modifier.height(24.dp))
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                // 100 dp avatar tile. Tapping it opens the same image-only picker as the pill and
                // the text button.
                Box(
                    modifier = Modifier
                        .size(100.dp)
                        .clip(RoundedCornerShape(42.dp))
                        .border(0.5.dp, VeyaLine, RoundedCornerShape(42.dp))
                        .clickable(enabled = !state.avatarUploading && !busy) {
                            pickerLauncher.launch(
                                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                            )
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // Read once into a local so the null check and the call below use the same
                    // value.
                    val previewBytes = state.avatarPreviewJpeg
                    if (previewBytes != null) {
                        UploadedAvatarPreview(previewBytes, modifier = Modifier.fillMaxSize())
                    } else {
                        PresetAvatar(
                            seed = draft.identityPresetId.ifBlank { selectedRole ?: "auth" },
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            TextButton(
                enabled = !state.avatarUploading && !busy,
                onClick = {
                    pickerLauncher.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                    )
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                // The label switches to an in-progress text only while avatarUploading is set. The
                // picker stays disabled during that time through the enabled flag.
                Text(if (state.avatarUploading) "上传中…" else "上传自己的照片做头像", color = VeyaViolet, fontSize = 12.sp)
            }
            // Copied into a val because a delegated state variable cannot be smart-cast after the
            // null check.
            val avatarErrorText = avatarError
            if (avatarErrorText != null) {
                Text(
                    text = avatarErrorText,
                    color = VeyaMuted,
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                )
            }
            Spacer(Modifier.height(24.dp))

            Text("你的性别", color = VeyaInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(12.dp))
            // Roles travel as the plain strings "male" and "female". The tick is shown by
            // comparing against roleState.selectedRole, so the row only reflects what the role
            // holder reports back.
            GenderRow(
                label = "男性",
                selected = selectedRole == "male",
                enabled = !busy,
                showDivider = false,
                onClick = { onRoleAction(RoleSelectionScreenAction.Select("male")) }
            )
            GenderRow(
                label = "女性",
                selected = selectedRole == "female",
                enabled = !busy,
                showDivider = true,
                onClick = { onRoleAction(RoleSelectionScreenAction.Select("female")) }
            )
            Text(
                text = "只能选择一次，确认后暂不能修改",
                color = VeyaQuiet,
                fontSize = 10.sp,
                modifier = Modifier.fillMaxWidth(),
                lineHeight = 17.sp
            )
            Spacer(Modifier.height(24.dp))

            // Info rows: nickname + birth year
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(15.dp))
                    .border(0.5.dp, VeyaLine, RoundedCornerShape(15.dp))
                    .background(Color(0xFFFFFEF3))
                    .padding(horizontal = 16.dp)
            ) {
                // The nickname and birth-year rows share this flag, so neither dialog can open
                // while identity data loads or anything else is busy.
                val infoEnabled = !state.identityLoading && !busy
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(53.dp)
                        .clickable(enabled = infoEnabled) {
                            // The draft is set before the dialog opens, so the text field starts
                            // from the saved nickname each time.
                            nicknameDraft = draft.nickname
                            nicknameDialogOpen = true
                        },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text("称呼", color = Color(0xFF6C837D), fontSize = 15.sp)
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Text(
                            text = draft.nickname.ifBlank { "未填写" },
                            color = if (infoEnabled && draft.nickname.isBlank()) VeyaQuiet else VeyaInk,
                            fontSize = 14.sp
                        )
                        Text("›", color = VeyaQuiet, fontSize = 15.sp)
                    }
                }
                HorizontalDivider(color = VeyaLine)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(53.dp)
                        .clickable(enabled = infoEnabled) { yearDialogOpen = true },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text("出生年份", color = Color(0xFF6C837D), fontSize = 15.sp)
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Text(
                            text = draft.birthYear.ifBlank { "未填写" },
                            color = if (infoEnabled && draft.birthYear.isBlank()) VeyaQuiet else VeyaInk,
                            fontSize = 14.sp
                        )
                        Text("›", color = VeyaQuiet, fontSize = 15.sp)
                    }
                }
            }

            Spacer(Modifier.height(24.dp))
            Text(
                text = "确认保存代表你们共同同意此次绑定信息。授权后，我们会对双方的信息严格保密。",
                color = VeyaMuted,
                fontSize = 11.sp,
                lineHeight = 18.sp,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(24.dp))

            // Only Confirm is sent here. canSubmit already requires a role, and the null check
            // inside onClick guards the same condition again.
            Button(
                enabled = canSubmit,
                onClick = {
                    if (selectedRole != null) {
                        onRoleAction(RoleSelectionScreenAction.Confirm)
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(49.dp)
                    .shadow(
                        elevation = 16.dp,
                        shape = RoundedCornerShape(26.dp),
                        ambientColor = Color(0x45FEFAEF),
                        spotColor = Color(0x55FFEFC9)
                    ),
                shape = RoundedCornerShape(26.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFFBFAEF),
                    contentColor = Color(0xFF8388A4),
                    disabledContainerColor = Color(0xFFE8E6DF),
                    disabledContentColor = Color(0xFFAAA8A3)
                )
            ) {
                // Shows the saving label whenever any of the four busy flags is set, not only
                // during the confirm request.
                if (busy) {
                    Text("保存中…", fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                } else {
                    Text("完成配置", fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                }
            }

            Spacer(Modifier.height(24.dp))
        }
    }

    // Nickname dialog
    if (nicknameDialogOpen) {
        // Nickname editor. Dismissing it by tapping outside or pressing cancel just closes it;
        // only the save button sends NicknameChanged.
        AlertDialog(
            onDismissRequest = { nicknameDialogOpen = false },
            confirmButton = {
                val canSave = nicknameDraft.trim().isNotEmpty()
                TextButton(
                    onClick = {
                        onProfileAction(ProfileEditScreenAction.NicknameChanged(nicknameDraft.trim()))
                        nicknameDialogOpen = false
                    },
                    enabled = canSave
                ) {
                    Text("保存")
                }
            },
            dismissButton = {
                TextButton(onClick = { nicknameDialogOpen = false }) { Text("取消") }
            },
            title = { Text("编辑称呼") },
            text = {
                Column {
                    // An edit that would go past 40 characters is ignored as a whole. For example,
                    // pasting text that would make 45 characters leaves the draft as it was
                    // instead of cutting it to 40.
                    OutlinedTextField(
                        value = nicknameDraft,
                        onValueChange = {
                            if (it.length <= 40) nicknameDraft = it
                        },
                        label = { Text("称呼") },
                        singleLine = true
                    )
                    Spacer(Modifier.height(6.dp))
                    // The counter counts the untrimmed draft, spaces included.
                    Text(
                        text = "${nicknameDraft.length}/40",
                        color = VeyaQuiet,
                        fontSize = 10.sp
                    )
                }
            }
        )
    }

    // Year picker dialog
    if (yearDialogOpen) {
        // The year comes from the UTC date, so near New Year it can differ from the device's local
        // year.
        val currentYear = LocalDate.now(ZoneOffset.UTC).year
        val maxYear = currentYear - 18
        // If the UTC year is Y, the list runs from Y−18 down to 1950, newest first. It is rebuilt
        // only when maxYear changes, not on every recomposition.
        val years = remember(maxYear) { (maxYear downTo 1950).toList() }
        // There is no confirm button. Tapping a year commits it and closes the dialog, and cancel
        // or dismiss leaves the draft unchanged.
        AlertDialog(
            onDismissRequest = { yearDialogOpen = false },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { yearDialogOpen = false }) { Text("取消") }
            },
            title = { Text("出生年份") },
            text = {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 360.dp)
                ) {
                    // The current choice is highlighted by string comparison with draft.birthYear,
                    // so a stored value outside the list just shows no highlight.
                    items(years) { year ->
                        Text(
                            text = "$year 年",
                            color = if (draft.birthYear == year.toString()) VeyaViolet else VeyaInk,
                            fontSize = 15.sp,
                            fontWeight = if (draft.birthYear == year.toString()) FontWeight.SemiBold else FontWeight.Normal,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Years are sent as strings of four digits, which is what the
                                    // length check in canSubmit expects.
                                    onProfileAction(ProfileEditScreenAction.BirthYearChanged(year.toString()))
                                    yearDialogOpen = false
                                }
                                .padding(vertical = 12.dp, horizontal = 8.dp)
                        )
                    }
                }
            }
        )
    }

    // Role confirm dialog
    if (roleState.showConfirmation && selectedRole != null) {
        // Any role other than "male" gets the second label.
        val genderLabel = if (selectedRole == "male") "男性" else "女性"
        // Shown while roleState.showConfirmation is set and a role is selected. Both buttons are
        // disabled while busy, so Confirm cannot be sent twice during a request. Tapping outside
        // still sends DismissConfirmation.
        AlertDialog(
            onDismissRequest = {
                onRoleAction(RoleSelectionScreenAction.DismissConfirmation)
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        onRoleAction(RoleSelectionScreenAction.Confirm)
                    },
                    enabled = !busy
                ) {
                    if (busy) Text("设置中…") else Text("确认")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { onRoleAction(RoleSelectionScreenAction.DismissConfirmation) },
                    enabled = !busy
                ) { Text("取消") }
            },
            title = { Text("确认身份") },
            text = {
                Text(
                    text = "你选择了「$genderLabel」。确认后暂不支持自行修改。",
                    color = VeyaMuted,
                    fontSize = 13.sp,
                    lineHeight = 20.sp
                )
            }
        )
    }
}

/**
 * One selectable role row with a radio-style mark. There is always a divider below it, and another
 * above it only when showDivider is set. With the two calls above, the first row gets only the
 * lower divider, and the second row draws dividers above and below.
 */
@Composable
private fun GenderRow(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    showDivider: Boolean,
    onClick: () -> Unit
) {
    if (showDivider) {
        HorizontalDivider(color = VeyaLine)
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(58.dp)
            .clickable(enabled = enabled, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(
            label,
            color = if (selected) Color(0xFF3D349A) else VeyaInk,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
        Box(
            modifier = Modifier
                .size(20.dp)
                .clip(CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The ring is a 1.5 dp stroke. When selected, a filled dot of radius 0.23 × the
            // smaller side is added, which is about 4.6 dp in the 20 dp box.
            Canvas(Modifier.fillMaxSize()) {
                drawCircle(
                    color = if (selected) VeyaViolet else Color(0xFFBEB8B1),
                    style = Stroke(width = 1.5.dp.toPx())
                )
                if (selected) {
                    drawCircle(
                        color = VeyaViolet,
                        radius = 0.23f * size.minDimension
                    )
                }
            }
        }
    }
    HorizontalDivider(color = VeyaLine)
}

/**
 * Paints a deterministic picture from layered shapes, scaled to whatever size the modifier gives.
 * The same seed always gives the same palette.
 */
@Composable
private fun PresetAvatar(seed: String, modifier: Modifier = Modifier) {
    val palettes = listOf(
        listOf(Color(0xFFEEE3D5), Color(0xFFD7C6B4), Color(0xFF3A302D), Color(0xFFEBC6AC), Color(0xFF756B64)),
        listOf(Color(0xFFE4ECE9), Color(0xFFC8D8D3), Color(0xFF293633), Color(0xFFDDB99D), Color(0xFF788F89)),
        listOf(Color(0xFFF1E1D7), Color(0xFFE2C8B9), Color(0xFF563930), Color(0xFFEFC4A6), Color(0xFFB67662)),
        listOf(Color(0xFFE7E2F2), Color(0xFFD7CFEA), Color(0xFF40364B), Color(0xFFE2BFA7), Color(0xFF89799C)),
        listOf(Color(0xFFE5E8DE), Color(0xFFCDD4C6), Color(0xFF282A29), Color(0xFFDBB79B), Color(0xFF77816F)),
        listOf(Color(0xFFE4E8EF), Color(0xFFCDD5E1), Color(0xFF303948), Color(0xFFE0BCA2), Color(0xFF78879F))
    )
    // String.hashCode depends only on the characters, so abs(hash) % 6 picks a palette index from
    // 0 to 5 that stays the same across runs for each seed.
    val palette = palettes[abs(seed.hashCode()) % palettes.size]
    // Each shape paints over the ones before it, so the order of the calls below sets the
    // layering. All positions are fractions of the canvas size.
    Canvas(modifier.clip(RoundedCornerShape(42.dp))) {
        // Palette slots: 0 fills the background, 1 is the corner circle at 55% alpha, 4 is the
        // lower oval, 3 is the central circle, and 2 is used for the upper oval and both small
        // dots.
        drawRect(palette[0])
        drawCircle(
            color = palette[1],
            radius = 0.18f * size.minDimension,
            center = Offset(size.width * 0.80f, size.height * 0.20f),
            alpha = 0.55f
        )
        drawOval(
            color = palette[4],
            topLeft = Offset(size.width * 0.14f, size.height * 0.58f),
            size = Size(size.width * 0.72f, size.height * 0.50f)
        )
        drawCircle(
            color = palette[3],
            radius = 0.205f * size.minDimension,
            center = Offset(size.width * 0.50f, size.height * 0.38f)
        )
        drawOval(
            color = palette[2],
            topLeft = Offset(size.width * 0.29f, size.height * 0.10f),
            size = Size(size.width * 0.44f, size.height * 0.27f)
        )
        drawCircle(
            color = palette[2],
            radius = 0.016f * size.minDimension,
            center = Offset(size.width * 0.43f, size.height * 0.39f)
        )
        drawCircle(
            color = palette[2],
            radius = 0.016f * size.minDimension,
            center = Offset(size.width * 0.57f, size.height * 0.39f)
        )
        // This line uses a fixed color and is the same in every palette. It spans 8% of the width,
        // centered horizontally.
        drawLine(
            color = Color(0xFF9B685F),
            start = Offset(size.width * 0.46f, size.height * 0.49f),
            end = Offset(size.width * 0.54f, size.height * 0.49f),
            strokeWidth = 2.dp.toPx(),
            cap = StrokeCap.Round
        )
    }
}

/**
 * Shows the prepared JPEG bytes cropped into the same rounded shape as the preset, or a text
 * placeholder if they cannot be decoded.
 */
@Composable
private fun UploadedAvatarPreview(bytes: ByteArray, modifier: Modifier = Modifier) {
    // The remember key is the array. Arrays compare by reference, so a new array with the same
    // content is decoded again, and the same array is never decoded twice.
    val bitmap = remember(bytes) {
        // decodeByteArray returns null for bytes it cannot read, and that selects the placeholder
        // branch below.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
    }
    if (bitmap != null) {
        Image(
            bitmap = bitmap,
            contentDescription = "头像",
            modifier = modifier.clip(RoundedCornerShape(42.dp)),
            contentScale = ContentScale.Crop
        )
    } else {
        Box(
            modifier = modifier.clip(RoundedCornerShape(42.dp)),
            contentAlignment = Alignment.Center
        ) {
            Text("图片不可用", color = VeyaMuted, fontSize = 11.sp)
        }
    }
}

/**
 * Turns a picked image into a square JPEG with a side between 256 and 720 pixels and at most 1
 * MiB, or throws. Intermediate bitmaps are recycled on every path.
 */
internal fun prepareAvatarJpeg(context: Context, uri: Uri): ByteArray {
    val source = decodeAvatarBitmap(context, uri)
    // Checked again after decoding because downscaling can shrink a narrow side. For example,
    // 10000×64 is decoded on newer devices at a 0.18 scale to 1800×12, and fails here even though
    // its header passed.
    if (source.width < 64 || source.height < 64) {
        source.recycle()
        error("avatar too small")
    }

    // Center crop. For a 1800×1200 decode, side is 1200 and the crop starts at (300, 0).
    val side = min(source.width, source.height)
    val squared = Bitmap.createBitmap(
        source,
        (source.width - side) / 2,
        (source.height - side) / 2,
        side,
        side
    )
    // The side is clamped into the 256 to 720 range. A 1200 side scales down to 720, an 80 side
    // scales up to 256, and a 500 side stays 500 with no scaling.
    val targetSide = side.coerceIn(256, 720)
    val scaled = if (squared.width == targetSide && squared.height == targetSide) {
        squared
    } else {
        Bitmap.createScaledBitmap(squared, targetSide, targetSide, true)
    }
    // createBitmap can return the source object itself when the crop covers the whole bitmap, and
    // createScaledBitmap is skipped at the target size. The identity checks keep the bitmap that
    // is still in use from being recycled.
    if (squared !== source) source.recycle()
    if (scaled !== squared) squared.recycle()

    try {
        // Quality steps down until the encoded size fits. The first quality at or under the limit
        // wins, so the result keeps the highest quality that fits.
        for (quality in listOf(88, 80, 72, 64)) {
            val out = ByteArrayOutputStream()
            check(scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)) { "avatar jpeg encode failed" }
            val bytes = out.toByteArray()
            // The limit is 1024 × 1024 = 1,048,576 bytes.
            if (bytes.size <= 1024 * 1024) {
                return bytes
            }
        }
        // Reached only when even quality 64 is over the limit.
        error("avatar jpeg too large")
    } finally {
        // Runs on both return and throw. The returned array is a separate copy from the stream, so
        // recycling the bitmap does not affect it.
        scaled.recycle()
    }
}

/**
 * Opens the uri through the ContentResolver and rejects images under 64 pixels on either side. On
 * every API level it limits the longer side to about 1800 pixels while decoding, so a
 * full-resolution bitmap is not allocated.
 */
private fun decodeAvatarBitmap(context: Context, uri: Uri): Bitmap {
    val resolver = context.contentResolver
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val source = ImageDecoder.createSource(resolver, uri)
        // The header listener runs before pixels are decoded, so the size check throws early and
        // the target size applies to the single decode.
        ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
            val width = info.size.width
            val height = info.size.height
            check(width >= 64 && height >= 64) { "avatar too small" }
            val maxSide = max(width, height)
            // The aspect ratio is kept. For example, 4000×3000 gives scale 0.45 and a target of
            // 1800×1350. max(1, …) keeps very thin images from getting a zero dimension.
            if (maxSide > 1800) {
                val scale = 1800f / maxSide.toFloat()
                decoder.setTargetSize(
                    max(1, (width * scale).roundToInt()),
                    max(1, (height * scale).roundToInt())
                )
            }
            // Requests a software-allocated bitmap instead of the decoder's default allocator.
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
    } else {
        // Before API 28 a first pass reads only the header. With inJustDecodeBounds set, the size
        // is filled into bounds and no bitmap is returned.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Bounds-only pass: decodeStream returns null here, only the stream itself is checked.
        resolver.openInputStream(uri).use { input ->
            checkNotNull(input) { "avatar input unavailable" }
            BitmapFactory.decodeStream(input, null, bounds)
        }
        // Same 64-pixel minimum as the newer path, checked from the header values.
        check(bounds.outWidth >= 64 && bounds.outHeight >= 64) { "avatar too small" }
        var sampleSize = 1
        // inSampleSize doubles until the sampled longer side is at most 1800. For 5000×3000, 1
        // gives 5000 and 2 gives 2500, then 4 gives 1250, so about 1250×750 is decoded.
        while (max(bounds.outWidth / sampleSize, bounds.outHeight / sampleSize) > 1800) {
            sampleSize *= 2
        }
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        // A second stream is opened because the bounds pass used up the first. A null stream or a
        // null decode result both end in the decode-failed error.
        resolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input, null, options)
        } ?: error("avatar decode failed")
    }
}
