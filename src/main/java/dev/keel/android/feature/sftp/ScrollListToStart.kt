/*
 * Suspends until the lazy list jumps, without animation, to its first item.
 */
package dev.keel.android.feature.sftp

import androidx.compose.foundation.lazy.LazyListState

private class ScrollListToStart(
    private val listState: LazyListState,
) {
    suspend operator fun invoke() = listState.scrollToItem(0)
}
