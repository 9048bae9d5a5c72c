/*
 * Renders one host entry of the hosts list from a HostRowUi and the shared HostsUiState, and
 * formats a group's count summary. Clicks, middle-clicks and secondary clicks go back through
 * HostsActions. The open state of the restart menu lives inside each row, while the selection, the
 * clock and selecting mode come from the shared state.
 */
package dev.keel.android.feature.hosts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.keel.android.ui.components.KeelRow
import dev.keel.android.ui.components.onMiddleClick
import dev.keel.android.ui.relativeTime
import dev.keel.android.ui.theme.parseHexColor

/**
 * Counts are pluralised and joined by a middle dot, so 3 hosts and 1 subgroup give "3 hosts · 1
 * subgroup". Subgroups are dropped at zero, but the host count always appears, even as "0 hosts".
 */
private fun groupSummary(g: GroupRowUi): String = buildList {
    add(if (g.hostCount == 1) "1 host" else "${g.hostCount} hosts")
    if (g.groupCount > 0) {
        add(if (g.groupCount == 1) "1 subgroup" else "${g.groupCount} subgroups")
    }
}.joinToString(" \u00b7 ")

@Composable
private fun HostRow(
    ui: HostRowUi,
    state: HostsUiState,
    actions: HostsActions,
    highlighted: Boolean,
) {
    // Both real selection and caller highlighting feed KeelRow's selected flag, but the leading
    // label sees only the real selection.
    val selected = ui.id in state.selection
    // Remembered per row and passed to the trailing actions together with a setter, so they can
    // open and close the restart menu.
    var restartOpen by remember { mutableStateOf(false) }
    KeelRow(
        title = ui.label,
        // Middle-click connects in the background, except for hosts that open files.
        modifier = Modifier.onMiddleClick { if (ui.opensFiles) actions.connect(ui.id) else actions.connectBehind(ui.id) },
        subtitle = ui.address,
        true,
        accent = parseHexColor(ui.accent),
        selected = selected || highlighted,
        leading = { hostRowLabel(selected, ui) },
        trailing = { hostRowActions(state, ui, restartOpen, { restartOpen = it }, actions) },
        // The tag row is left out when there is nothing to show in it.
        tags = relativeTime(ui.lastConnectedAt, state.now).let { lastConnected ->
            if (ui.tags.isEmpty() && ui.groupName == null && !ui.live && lastConnected == null) {
                null
            } else {
                {
                    // The relative time is computed once, then used both in the emptiness check
                    // and in the tags. Tags wrap onto at most two lines with 4 dp gaps.
                    FlowRow(
                        modifier = Modifier.padding(top = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        itemVerticalAlignment = Alignment.CenterVertically,
                        maxLines = 2,
                    ) { hostRowTags(ui, lastConnected) }
                }
            }
        },
        onClick = { onHostRowClick(state, actions, ui) },
        onSecondaryClick = { onHostRowSecondary(actions, ui) },
        onClickLabel = if (state.selecting) "Toggle selection" else if (ui.opensFiles) "Open files" else "Connect",
    )
}
