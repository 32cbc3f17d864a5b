package app.feature.auth

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.util.Locale

private val PrivacyBackground = Color(0xFFF7F6F3)
private val PrivacyDivider = Color(0xFFE6E4DF)
/**
 * Long-form privacy policy screen backed by versioned global sections.
 */
@Composable
fun GlobalPrivacyScreen(privacyVersion: String, onBack: () -> Unit) {
    // System back goes through the same onBack as the top bar and footer.
    BackHandler(onBack = onBack)
    val supportedVersion = isSupportedGlobalPrivacyVersion(privacyVersion)
    val sections = globalPrivacySectionsForVersion(privacyVersion)
    val initialLanguage =
        if (Locale.getDefault().language.startsWith("zh")) {
            PrivacyLanguage.ZH
        } else {
            PrivacyLanguage.EN
        }
    // rememberSaveable keeps the reader's choice across recreation, so the locale only decides the
    // first language shown.
    var language by rememberSaveable { mutableStateOf(initialLanguage) }
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()

    // Jump back to the top whenever the language is switched.
    LaunchedEffect(language) {
        // This also runs on first composition and after recreation, so a restored scroll position
        // is reset to the top.
        listState.scrollToItem(0)
    }

    // Background comes before safeDrawingPadding, so the colour fills behind the system bars while
    // content stays inside them.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PrivacyBackground)
            .safeDrawingPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        PrivacyTopBar(
            language = language,
            onLanguageChange = { language = it },
            onBack = onBack,
        )
        HorizontalDivider(color = PrivacyDivider)

        if (supportedVersion) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(start = 20.dp, top = 24.dp, end = 20.dp, bottom = 34.dp),
            ) {
                item {
                    PrivacyHeader(
                        version = privacyVersion,
                        language = language,
                    )
                }
                item {
                    PrivacyIntro(language = language)
                }
                item {
                    PrivacyChinaNotice(language = language)
                }
                item {
                    PrivacyActionRow(
                        sections = sections,
                        language = language,
                        coroutineScope = coroutineScope,
                        listState = listState,
                    )
                }
                // Four fixed items come first, so section i sits at list index 4 + i; adding an
                // item above shifts every section index.
                itemsIndexed(sections) { _, section ->
                    PrivacySectionBlock(
                        section = section,
                        language = language,
                    )
                }
                item {
                    PrivacyFooter(
                        language = language,
                        onBack = onBack,
                    )
                }
            }
        } else {
            // An unsupported version gets this fallback instead of the list, so its sections are
            // never shown.
            UnsupportedPrivacyVersion(
                version = privacyVersion,
                language = language,
                onBack = onBack,
            )
        }
    }
}
