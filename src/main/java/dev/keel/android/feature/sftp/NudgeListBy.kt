/*
 * Scrolls the list by a signed pixel amount and discards the consumed distance that scrollBy
 * returns, so callers cannot tell whether the list moved.
 */
package dev.keel.android.feature.sftp

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState

/** Scrolls [listState] by [amount] px. */
private suspend fun nudgeListBy(listState: LazyListState, amount: Float) {
    listState.scrollBy(amount)
}
