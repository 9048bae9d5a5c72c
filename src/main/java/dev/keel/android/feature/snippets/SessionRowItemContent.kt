/*
 * Renders the snippet row at each lazy-list index with state.hasLiveSession and actions. It also
 * passes a flag that is true only when the row's id equals selectedId.
 */
package dev.keel.android.feature.snippets

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Lazy item content for the snippet rows, looked up by index in [items]. */
internal class SessionRowItemContent(private val items: List<SnippetRowUi>, private val state: SnippetsUiState, private val actions: SnippetsActions, private val selectedId: String?) {
    /**
     * items[index] throws outside items, so the item count must be items.size.
     */
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val row = items[index]
        SnippetRow(row, state.hasLiveSession, actions, row.id == selectedId)
    }
}
