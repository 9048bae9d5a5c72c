/*
 * Composable adapter that draws one tag chip per index of the captured tag list, highlighting tags
 * found in the selected set.
 */
package dev.keel.android.feature.hosts

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.keel.android.ui.components.TagChip

/**
 * Item content for the tag-filter row's `items {}`. Maps a tag name from
 * the tag list to a single `TagChip`, selected when the tag is in
 * [HostsUiState.selectedTags].
 */
internal class TagItemContent(
    private val allTags: List<String>,
    private val state: HostsUiState,
    private val actions: HostsActions,
) {
    /**
     * The scope parameter only fits the items content signature.
     */
    @Suppress("UNUSED_PARAMETER")
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val t = allTags[index]
        // remember, keyed on actions and the tag, reuses the click handler across recompositions
        // until either changes.
        TagChip(
            text = t,
            selected = t in state.selectedTags,
            onClick = remember(actions, t) { ToggleTagAction(actions, t) },
            modifier = Modifier.heightIn(min = 32.dp),
        )
    }
}
