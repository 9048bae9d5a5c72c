/*
 * Adapts an item-based span function to the index-based form that a lazy grid takes, fetching the
 * item from items.
 */
package dev.keel.android.feature.sftp

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Looks up the span of the item at an index. */
private class ItemSpanLambda(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The span scope is passed through unchanged along with the looked-up item.
     */
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span(scope, items[index])
}
