/*
 * Jumps the list to its first item without animation and suspends until the jump is applied.
 */
package dev.keel.android.feature.sftp

import androidx.compose.foundation.lazy.LazyListState

/** Snap the list back to offset 0. */
internal suspend fun scrollListToTop(listState: LazyListState) {
    listState.scrollToItem(0)
}
