/*
 * Draws one group row of a lazy list, chosen by index, with its name, summary, color dot and
 * folder glyph. Clicking the row opens the group, and the settings control edits it.
 */
package dev.keel.android.feature.hosts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import dev.keel.android.ui.components.KeelRow
import dev.keel.android.ui.theme.parseHexColor

@Composable
internal fun LazyItemScope.GroupItemContent(
    items: List<GroupRowUi>,
    actions: HostsActions,
    index: Int
) {
    val g = items[index]
    KeelRow(
        title = g.name,
        subtitle = groupSummary(g),
        statusDot = parseHexColor(g.color),
        leading = { GroupRowGlyph(g) },
        onClick = remember(actions, g) { OpenGroupAction(actions, g) },
        onSettings = remember(actions, g) { EditGroupAction(actions, g) },
        settingsContentDescription = "Open group",
    )
}
