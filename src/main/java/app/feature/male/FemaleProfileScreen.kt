/*
 * Renders a profile page for one public profile from a FemaleProfileUiState and reports every user
 * intent upward as a FemaleProfileScreenAction through the single onAction callback, holding no
 * business state of its own. FemaleProfileScreen picks exactly one branch: the full profile, or
 * one of several full-screen placeholders built by ProfileFullState. ProfileContent keeps only
 * local UI state (selected photo, drag distance, scroll positions) and asks the caller to load the
 * selected photo by emitting LoadPhoto. Photo bytes and load completion come back through
 * state.photoBytes and state.photoFinished, and ProfilePhotoArtwork decodes them off the main
 * thread. The bottom button routes to an existing conversation first and to an invite only when no
 * conversation exists.
 */
package app.feature.male

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.core.network.FemalePublicPhotoData
import app.core.network.FemalePublicProfileData
import app.feature.matching.directoryPresenceLabel
import app.feature.matching.directoryProfileActionLabel
import java.time.Year
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.abs

/**
 * Screen palette; only ProfileInk is internal, so other files in the module can reuse it, while
 * the rest stay private to this file.
 */
private val ProfileBackground = Color(0xFFF7F6F3)
private val ProfileSurface = Color(0xFFFFFFFF)
internal val ProfileInk = Color(0xFF18181B)
private val ProfileMuted = Color(0xFF686870)
private val ProfileQuiet = Color(0xFF92929A)
private val ProfileDivider = Color(0xFFE6E4DF)
private val ProfilePrimary = Color(0xFF6558E8)
private val ProfileSuccess = Color(0xFF1F7A55)

@Composable
fun FemaleProfileScreen(
    state: FemaleProfileUiState,
    onAction: (FemaleProfileScreenAction) -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ProfileBackground)
            .statusBarsPadding(),
    ) {
        // Branch order sets precedence: a loaded profile wins even while busy or when an
        // availability message is set, so those cases render inside ProfileContent rather than as
        // a full-screen state.
        when {
            state.profile != null -> ProfileContent(
                state = state,
                data = state.profile,
                onBack = { onAction(FemaleProfileScreenAction.Back) },
                onPrimaryAction = {
                    val conversationId = state.conversationId
                    if (conversationId != null) {
                        // An existing conversation takes priority over inviting, so a profile with
                        // both a conversationId and canInvite opens the conversation.
                        onAction(FemaleProfileScreenAction.OpenConversation(conversationId))
                    } else if (state.canInvite) {
                        // When there is neither a conversation nor an invite right, the click does
                        // nothing; the button is also disabled in that case.
                        onAction(FemaleProfileScreenAction.DesignatedMatch(state.profile.userId))
                    }
                },
                onPhotoSelected = { photoId -> onAction(FemaleProfileScreenAction.LoadPhoto(photoId)) },
            )

            // Reached only while no profile is loaded yet, so the spinner page appears on first
            // load rather than on refreshes of a shown profile.
            state.busy -> ProfileFullState(
                title = "正在打开她的主页",
                message = "稍等一下。",
                loading = true,
                onBack = { onAction(FemaleProfileScreenAction.Back) },
            )

            // The title is chosen by a prefix check on the message text, so a message starting
            // with that prefix gets the list-updated title; any other message gets the generic
            // unavailable title.
            state.availabilityMessage != null -> ProfileFullState(
                title = if (state.availabilityMessage.startsWith("资料列表")) "列表刚刚更新了" else "资料暂不可查看",
                message = state.availabilityMessage,
                actionLabel = "返回列表",
                onActionClick = { onAction(FemaleProfileScreenAction.Back) },
                onBack = { onAction(FemaleProfileScreenAction.Back) },
            )

            // Uses the error's own recovery label when it has one and falls back to a default
            // retry label; the action always emits Refresh, whatever the label says.
            state.error != null -> ProfileFullState(
                title = "暂时没打开",
                message = state.error.message,
                actionLabel = state.error.recoveryLabel ?: "重试",
                onActionClick = { onAction(FemaleProfileScreenAction.Refresh) },
                onBack = { onAction(FemaleProfileScreenAction.Back) },
            )

            else -> ProfileFullState(
                title = "暂时无法查看",
                message = "返回列表再看看。",
                actionLabel = "返回列表",
                onActionClick = { onAction(FemaleProfileScreenAction.Back) },
                onBack = { onAction(FemaleProfileScreenAction.Back) },
            )
        }
    }
}

/**
 * Lays out the scrollable profile body with an overlaid bottom action bar. The photo carousel is
 * driven by selectedIndex, changed by horizontal swipes on the main photo or taps on thumbnails.
 */
@Composable
private fun ProfileContent(
    state: FemaleProfileUiState,
    data: FemalePublicProfileData,
    onBack: () -> Unit,
    onPrimaryAction: () -> Unit,
    onPhotoSelected: (Long) -> Unit,
) {
    // Sorts by sortOrder and breaks ties by photoId so the order is stable; the sort reruns only
    // when the photos list changes.
    val photos = remember(data.photos) {
        data.photos.sortedWith(compareBy<FemalePublicPhotoData> { it.sortOrder }.thenBy { it.photoId })
    }
    // Keyed on userId and the sorted list so that opening another profile or receiving a changed
    // photo list resets the carousel to the first photo and never leaves an index beyond the new
    // list.
    var selectedIndex by remember(data.userId, photos) { mutableStateOf(0) }
    // Accumulates raw horizontal drag deltas in pixels during one gesture; it is reset to zero
    // when each drag stops.
    var dragDistance by remember(data.userId) { mutableStateOf(0f) }
    val scroll = rememberScrollState()
    val thumbnailScroll = rememberScrollState()
    // getOrNull keeps an empty photo list from throwing: the selected photo is then null and the
    // artwork falls back to its placeholder.
    val selectedPhoto = photos.getOrNull(selectedIndex)
    // Emits LoadPhoto once per newly selected photo id and again when the profile changes;
    // thumbnails never trigger a load themselves, so an unvisited photo's thumbnail stays a
    // placeholder unless its bytes are already in state.
    LaunchedEffect(data.userId, selectedPhoto?.photoId) {
        selectedPhoto?.let { onPhotoSelected(it.photoId) }
    }
    // Each drag event adds its delta, so a leftward swipe drives the total negative and a
    // rightward swipe positive.
    val dragState = rememberDraggableState { delta -> dragDistance += delta }

    Box(modifier = Modifier.fillMaxSize()) {
        // The bottom padding reserves room so the last content can scroll clear of the action bar
        // overlaid at the bottom of the outer Box.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .padding(bottom = 126.dp),
        ) {
            Spacer(Modifier.height(10.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp)
                    .aspectRatio(0.75f)
                    .clip(RoundedCornerShape(28.dp))
                    .background(ProfileSurface)
                    .draggable(
                        state = dragState,
                        orientation = Orientation.Horizontal,
                        onDragStopped = {
                            if (abs(dragDistance) >= 48f && photos.size > 1) {
                                // A swipe changes photo only if it travelled at least 48 px and
                                // there is more than one photo. For example, a total of -60 px
                                // moves from index 1 to 2, +60 px moves back to 0, and any shift
                                // is clamped to 0..lastIndex, so swiping past either end stays
                                // put.
                                selectedIndex = if (dragDistance < 0f) {
                                    (selectedIndex + 1).coerceAtMost(photos.lastIndex)
                                } else {
                                    (selectedIndex - 1).coerceAtLeast(0)
                                }
                            }
                            dragDistance = 0f
                        },
                    ),
            ) {
                // With no selected photo, finished defaults to true, so the artwork shows the
                // failed-load placeholder instead of an endless spinner.
                ProfilePhotoArtwork(
                    photoBytes = selectedPhoto?.let { state.photoBytes[it.photoId] },
                    finished = selectedPhoto?.let { it.photoId in state.photoFinished } ?: true,
                    modifier = Modifier.fillMaxSize(),
                )

                // Darkens the bottom edge so the white page dots stay readable over bright photos.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(116.dp)
                        .align(Alignment.BottomCenter)
                        .background(
                            Brush.verticalGradient(
                                listOf(Color.Transparent, Color.Black.copy(alpha = 0.26f)),
                            ),
                        ),
                )
                // Back control overlaid on the photo's top-left corner; it calls the same onBack
                // as the full-screen states.
                Box(
                    modifier = Modifier
                        .padding(14.dp)
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.26f))
                        .border(0.7.dp, Color.White.copy(alpha = 0.18f), CircleShape)
                        .clickable(onClick = onBack),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("‹", color = Color.White, fontSize = 30.sp, lineHeight = 32.sp, modifier = Modifier.padding(bottom = 3.dp))
                }

                // The counter and dots appear only with two or more photos; a single photo shows
                // neither.
                if (photos.size > 1) {
                    // Displays a one-based position, so index 0 of 3 reads "1 / 3".
                    Text(
                        text = "${selectedIndex + 1} / ${photos.size}",
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(16.dp)
                            .clip(RoundedCornerShape(999.dp))
                            .background(Color.Black.copy(alpha = 0.26f))
                            .border(0.7.dp, Color.White.copy(alpha = 0.16f), RoundedCornerShape(999.dp))
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Row(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(bottom = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The selected dot is drawn wider and fully opaque, so position is shown
                        // by shape as well as brightness.
                        photos.indices.forEach { index ->
                            Box(
                                modifier = Modifier
                                    .width(if (index == selectedIndex) 18.dp else 6.dp)
                                    .height(6.dp)
                                    .clip(RoundedCornerShape(999.dp))
                                    .background(if (index == selectedIndex) Color.White else Color.White.copy(alpha = 0.46f)),
                            )
                        }
                    }
                }
            }

            Column(modifier = Modifier.padding(horizontal = 28.dp)) {
                Spacer(Modifier.height(26.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight with fill = false lets a long nickname shrink and ellipsize on one
                    // line instead of pushing the age chip and status off the row.
                    Text(
                        text = data.nickname,
                        modifier = Modifier.weight(1f, fill = false),
                        color = ProfileInk,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 33.sp,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                    )
                    // The age chip is shown only when profileAge returns a value, that is, when
                    // the computed age falls within 18 to 99.
                    val age = profileAge(data.birthYear)
                    if (age != null) {
                        Spacer(Modifier.width(10.dp))
                        Text(
                            text = "${age}岁",
                            modifier = Modifier
                                .clip(RoundedCornerShape(999.dp))
                                .background(ProfileSurface.copy(alpha = 0.88f))
                                .border(1.dp, ProfileDivider, RoundedCornerShape(999.dp))
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                            color = ProfileMuted,
                            fontSize = 12.sp,
                        )
                    }
                    // Takes the remaining width so the presence label sits at the row's right
                    // edge.
                    Spacer(Modifier.weight(1f))
                    // When an availability message is present the label is replaced by a fixed
                    // changed-state text; the success color is used only when there is no such
                    // message and the presence label equals the one online value compared here.
                    val presence = directoryPresenceLabel(state.presenceStatus)
                    Text(
                        text = if (state.availabilityMessage != null) "状态有变化" else "● $presence",
                        color = if (state.availabilityMessage == null && presence == "在线") ProfileSuccess else ProfileMuted,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }

                Spacer(Modifier.height(26.dp))
                Text("关于她", color = ProfileQuiet, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(9.dp))
                // Trims the bio and shows a fallback text when it is blank; the color check on the
                // untrimmed bio agrees with this, since a string is blank exactly when its trimmed
                // form is.
                Text(
                    text = data.bio.trim().ifBlank { "还没有写个人简介" },
                    modifier = Modifier.fillMaxWidth(0.92f),
                    color = if (data.bio.isNotBlank()) ProfileInk.copy(alpha = 0.86f) else ProfileQuiet,
                    fontSize = 15.sp,
                    lineHeight = 27.sp,
                )

                // The thumbnail strip repeats the carousel's more-than-one-photo rule and scrolls
                // horizontally with its own scroll state.
                if (photos.size > 1) {
                    Spacer(Modifier.height(24.dp))
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(thumbnailScroll),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        photos.forEachIndexed { index, photo ->
                            val selected = index == selectedIndex
                            // Tapping a thumbnail sets selectedIndex directly, which also triggers
                            // the LoadPhoto effect for that photo.
                            Box(
                                modifier = Modifier
                                    .size(56.dp, 74.dp)
                                    .clip(RoundedCornerShape(12.dp))
                                    .border(
                                        width = if (selected) 2.dp else 1.dp,
                                        color = if (selected) ProfilePrimary else ProfileDivider,
                                        shape = RoundedCornerShape(12.dp),
                                    )
                                    .clickable { selectedIndex = index },
                            ) {
                                // hideStatus removes the spinner and failure text that would not
                                // fit in a small thumbnail, leaving only the gradient placeholder.
                                ProfilePhotoArtwork(
                                    photoBytes = state.photoBytes[photo.photoId],
                                    finished = photo.photoId in state.photoFinished,
                                    modifier = Modifier.fillMaxSize(),
                                    hideStatus = true,
                                )
                            }
                        }
                    }
                }
                // The availability message is repeated under the bio because, with a loaded
                // profile, the top-level branch never shows it full-screen.
                if (state.availabilityMessage != null) {
                    Spacer(Modifier.height(24.dp))
                    Text(state.availabilityMessage, color = ProfileMuted, fontSize = 12.sp, lineHeight = 19.sp)
                }
            }
        }

        // Bottom action bar
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .background(
                    Brush.verticalGradient(
                        listOf(
                            ProfileBackground.copy(alpha = 0f),
                            ProfileBackground,
                            ProfileBackground,
                        ),
                    ),
                )
                .navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = 18.dp),
        ) {
            // Enabled only when not busy, no availability message is set, and either a
            // conversation exists or an invite is allowed, matching the cases onPrimaryAction
            // handles.
            Button(
                onClick = onPrimaryAction,
                modifier = Modifier.fillMaxWidth().height(54.dp),
                enabled = !state.busy && state.availabilityMessage == null &&
                    (state.canInvite || state.conversationId != null),
                shape = RoundedCornerShape(18.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = ProfilePrimary,
                    contentColor = Color.White,
                    disabledContainerColor = ProfileDivider,
                    disabledContentColor = ProfileQuiet,
                ),
                contentPadding = PaddingValues(horizontal = 18.dp),
            ) {
                // While busy the button shows a spinner in place of its label; the button is
                // disabled at the same time.
                if (state.busy) {
                    CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 1.7.dp)
                } else {
                    // The label text is computed from the same state that decides the action, so
                    // it changes with conversation, invite right, presence and availability.
                    Text(
                        text = directoryProfileActionLabel(
                            state.conversationId,
                            state.canInvite,
                            state.presenceStatus,
                            state.availabilityMessage != null,
                        ),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

/**
 * Shows a decoded photo, a loading placeholder, or a failure placeholder, chosen in that order
 * from the bytes and the finished flag.
 */
@Composable
private fun ProfilePhotoArtwork(
    photoBytes: ByteArray?,
    finished: Boolean,
    modifier: Modifier,
    hideStatus: Boolean = false,
) {
    // produceState restarts decoding whenever the photoBytes reference changes; arrays compare by
    // identity, so a new array with equal contents is decoded again, and the previous image stays
    // visible until the new decode finishes.
    val image = produceState<ImageBitmap?>(null, photoBytes) {
        value = withContext(Dispatchers.Default) {
            // BitmapFactory.decodeByteArray returns null for bytes it cannot decode, so a corrupt
            // photo yields no image and drops to the placeholders.
            photoBytes?.let { bytes -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() }
        }
    }.value
    // An image wins; without one, unfinished loading shows a spinner placeholder, and finished
    // loading (including finished with bad or missing bytes) shows the failure placeholder.
    when {
        image != null -> Image(image, null, modifier, contentScale = ContentScale.Crop)
        !finished -> Box(modifier.background(Brush.linearGradient(listOf(Color(0xFFD9CEC5), Color(0xFFC8BBB1)))), contentAlignment = Alignment.Center) {
            if (!hideStatus) CircularProgressIndicator(Modifier.size(22.dp), color = ProfilePrimary.copy(alpha = 0.68f), strokeWidth = 1.6.dp)
        }
        else -> Box(modifier.background(Brush.linearGradient(listOf(Color(0xFFD8D2CC), Color(0xFFBFB8B2)))), contentAlignment = Alignment.Center) {
            if (!hideStatus) Text("照片暂时无法加载", color = Color.White.copy(alpha = 0.88f), fontSize = 12.sp)
        }
    }
}

/**
 * Full-screen state used whenever no profile is shown, with a fixed back control and an optional
 * progress indicator and action.
 */
@Composable
private fun ProfileFullState(
    title: String,
    message: String,
    loading: Boolean = false,
    actionLabel: String? = null,
    onActionClick: (() -> Unit)? = null,
    onBack: () -> Unit,
) {
    Box(Modifier.fillMaxSize()) {
        TextButton(onClick = onBack, modifier = Modifier.padding(start = 12.dp, top = 4.dp).size(48.dp), contentPadding = PaddingValues(0.dp)) {
            Text("‹", color = ProfileInk, fontSize = 30.sp)
        }
        Column(Modifier.align(Alignment.Center).padding(horizontal = 42.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The spinner sits above the title only in the loading state; other states show title
            // and message alone.
            if (loading) { CircularProgressIndicator(Modifier.size(28.dp), color = ProfilePrimary, strokeWidth = 1.8.dp); Spacer(Modifier.height(22.dp)) }
            Text(title, color = ProfileInk, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(9.dp))
            Text(message, color = ProfileMuted, fontSize = 13.sp, lineHeight = 20.sp)
            // The action button is drawn only when both a label and a handler are given; callers
            // that pass only one of them get no button.
            if (actionLabel != null && onActionClick != null) {
                Spacer(Modifier.height(16.dp))
                TextButton(onClick = onActionClick) {
                    Text(actionLabel, color = ProfilePrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Age is the current calendar year minus birthYear, with no month or day; results outside 18..99,
 * such as 17, 100, or a negative value from a future year, return null so the age chip is hidden.
 */
private fun profileAge(birthYear: Int): Int? = (Year.now().value - birthYear).takeIf { it in 18..99 }
