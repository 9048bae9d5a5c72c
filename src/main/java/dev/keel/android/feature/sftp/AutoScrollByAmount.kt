package dev.keel.android.feature.sftp

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState

/** Pixels the list itself advanced; 0 means it was already at the edge. */
private suspend fun autoScrollByAmount(listState: LazyListState, amount: Float): Float =
    listState.scrollBy(amount)
