package live.matrixminds.modforge.ui

import androidx.compose.foundation.lazy.LazyListState

/** Animates the profile list back to its first item. */
suspend fun scrollToTop(listState: LazyListState) {
    // Suspends until the scroll animation finishes; index 0 is the first item.
    listState.animateScrollToItem(0)
}
