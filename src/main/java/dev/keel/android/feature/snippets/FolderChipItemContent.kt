/*
 * Renders one folder chip for each lazy-list index. The Boolean passed to each chip is true only
 * when that folder equals state.folderFilter, so a null filter marks no chip. Each chip's callback
 * passes its own folder to actions.setFilter.
 */
package dev.keel.android.feature.snippets

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.keel.android.ui.components.TagChip

/** Lazy item content for the folder filter chips, looked up by index in [items]. */
internal class FolderChipItemContent(private val items: List<String>, private val state: SnippetsUiState, private val actions: SnippetsActions) {
    /**
     * items[index] throws outside items, so the list's item count must equal items.size. remember
     * keeps the same callback across recompositions until actions or folder changes.
     */
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        FolderChip(items[index], state, actions)
    }
}

/** One folder filter chip: selected when it is the current filter; a tap sets it (again: clears it). */
@Composable
internal fun FolderChip(folder: String, state: SnippetsUiState, actions: SnippetsActions) {
    TagChip(
        folder,
        Modifier.heightIn(min = 32.dp),
        state.folderFilter == folder,
        remember(actions, folder) { { actions.setFilter(folder) } },
    )
}
