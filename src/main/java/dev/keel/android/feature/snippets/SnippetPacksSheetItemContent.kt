/*
 * Draws one pack row in a lazy list: the title with its count, the description and a folder status
 * line on the left, then a check icon or an Add button on the right. The row is picked by index
 * into items, so items must be the same list the lazy list was sized from. Tapping Add passes that
 * row's pack to onAdd.
 */
package dev.keel.android.feature.snippets

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.keel.android.ui.components.SecondaryButton
import dev.keel.android.ui.theme.Keel

internal class SnippetPacksSheetItemContent(
    private val items: List<PackUi>,
    private val onAdd: (PackUi) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val ui = items[index]
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    "${ui.title} (${ui.count})",
                    color = Keel.colors.ink,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    ui.description,
                    color = Keel.colors.ink2,
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    when (ui.missing) {
                        // This branch is tested before the count branch, so an empty pack (count
                        // 0, missing 0) shows as all in rather than as adds.
                        0 -> "All in the ${ui.folder} folder"
                        ui.count -> "Adds to the ${ui.folder} folder"
                        else -> "${ui.missing} not in the ${ui.folder} folder yet"
                    },
                    color = Keel.colors.ink3,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
            Spacer(Modifier.width(12.dp))
            // This uses the same zero test as the status text, so the check icon and the "All in"
            // line always appear together.
            if (ui.missing == 0) {
                Icon(
                    Icons.Rounded.CheckCircle,
                    contentDescription = "Added",
                    tint = Keel.colors.sea,
                    modifier = Modifier.size(22.dp),
                )
            } else {
                // The click lambda is remembered with onAdd and ui as keys, so it is reused across
                // recompositions and rebuilt only when either of them changes.
                SecondaryButton("Add", remember(onAdd, ui) { { onAdd(ui) } })
            }
        }
    }
}
