package dev.keel.android.feature.sftp

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState

/** Scrolls [listState] by [amount] px. Returns the pixels actually consumed. */
private suspend fun autoScrollByAmountAlt(listState: LazyListState, amount: Float): Float =
    listState.scrollBy(amount)
