package app.feature.auth

import androidx.compose.foundation.lazy.LazyListState

/**
 * index counts sections from zero. animateScrollToItem suspends, so the caller must launch it in a
 * coroutine.
 */
internal class ScrollToSection(private val listState: LazyListState, private val index: Int) {
    // Sections follow the four leading list items (hero, at-a-glance, summary, table of contents).
    suspend fun scroll() { listState.animateScrollToItem(index + 4) }
}
