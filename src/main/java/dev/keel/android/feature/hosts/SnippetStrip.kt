/*
 * The strip of snippet names above the host list.
 */
package dev.keel.android.feature.hosts

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.keel.android.ui.components.TagChip
import dev.keel.core.model.Snippet

/** Shows [snippets] by label in one scrolling row; [actions] is the screen's. */
@Composable
internal fun SnippetStrip(snippets: List<Snippet>, @Suppress("UNUSED_PARAMETER") actions: HostsActions) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        snippets.forEach { TagChip(it.label) }
    }
}
