/*
 * Scrolls the lazy list by a pixel amount. Positive values move toward the end and negative values
 * toward the start.
 */
package dev.keel.android.feature.sftp

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState

private class ScrollListBy(
    private val listState: LazyListState,
) {
    suspend operator fun invoke(amount: Float) {
        listState.scrollBy(amount)
    }
}
