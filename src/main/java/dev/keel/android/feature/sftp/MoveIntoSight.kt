/*
 * Scrolls index i into sight on the grid state when grid is true, else on the list state; the
 * other state is left untouched.
 */
package dev.keel.android.feature.sftp

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState

private suspend fun moveIntoSight(grid: Boolean, gridState: LazyGridState, i: Int, listState: LazyListState) {
    if (grid) gridState.bringIntoSight(i) else listState.bringIntoSight(i)
}
