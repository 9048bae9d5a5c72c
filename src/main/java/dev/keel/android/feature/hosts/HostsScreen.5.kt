/*
 * Draws the parts of one host row in a list: a badge tile, a flowing line of status text and tag
 * chips, and an overflow actions menu. The badge shows a check when the row is selected, otherwise
 * the protocol glyph, or a placeholder glyph for an unknown protocol. The caller owns the menu's
 * open flag as a MutableState, and both the button and the dismiss handler write to it. The whole
 * menu is left out while the list is in selecting mode.
 */
package dev.keel.android.feature.hosts

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.keel.android.ui.components.GlyphTile
import dev.keel.android.ui.components.KeelIconButton
import dev.keel.android.ui.components.StatusDot
import dev.keel.android.ui.components.TagChip
import dev.keel.android.ui.glyph
import dev.keel.android.ui.label
import dev.keel.android.ui.theme.Keel
import dev.keel.android.ui.unknownProtocolGlyph
import java.util.Locale

@Composable
internal fun HostRowBadge(
    ui: HostRowUi,
    selected: Boolean,
) {
    Box {
        // Selection comes first, so a selected row shows the check tile in place of any protocol
        // glyph.
        if (selected) {
            GlyphTile(
                icon = Icons.Rounded.CheckCircle,
                contentDescription = "Selected",
                tint = Keel.colors.signalInk,
                containerColor = Keel.colors.signal,
            )
        } else if (ui.unknownProtocol != null) {
            // Unrecognised protocol: placeholder glyph, with the raw protocol name in the description.
            GlyphTile(
                icon = unknownProtocolGlyph,
                contentDescription = "Unknown connection type ${ui.unknownProtocol}",
            )
        } else {
            GlyphTile(icon = ui.protocol.glyph(), contentDescription = ui.protocol.label())
        }
        // The live dot is hidden on selected rows so it never sits over the check tile. Its
        // hull-coloured ring sets it apart from the tile underneath.
        if (ui.live && !selected) {
            StatusDot(
                color = Keel.colors.sea,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(1.dp)
                    .border(2.dp, Keel.colors.hull, RoundedCornerShape(50)),
                size = 10.dp,
            )
        }
    }
}

@Composable
private fun FlowRowScope.HostRowTags(
    ui: HostRowUi,
    lastConnectedLabel: String?,
) {
    // Live status takes priority over the last-connected text. Neither appears when the host is
    // not live and no label is given.
    if (ui.live) {
        Text(
            text = "Open now",
            modifier = Modifier.padding(end = 4.dp),
            color = Keel.colors.sea,
            style = MaterialTheme.typography.labelSmall,
        )
    } else if (lastConnectedLabel != null) {
        // Only the first character is lowercased, so "Yesterday" becomes "Connected yesterday".
        // Locale.ROOT keeps the result the same on every device locale.
        Text(
            text = "Connected ${lastConnectedLabel.replaceFirstChar { it.lowercase(Locale.ROOT) }}",
            modifier = Modifier.padding(end = 4.dp),
            color = Keel.colors.ink3,
            style = MaterialTheme.typography.labelSmall,
        )
    }
    // The group chip comes before the tag chips and does not count toward the three-tag limit.
    ui.groupName?.let {
        TagChip(text = it)
    }
    // At most three tags get chips. With five tags, three chips appear, followed by "+2".
    ui.tags.take(3).forEach {
        TagChip(text = it)
    }
    if (ui.tags.size > 3) {
        Text(
            text = "+${ui.tags.size - 3}",
            color = Keel.colors.ink3,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

@Composable
internal fun RowScope.HostRowActions(
    state: HostsUiState,
    ui: HostRowUi,
    menuOpen: MutableState<Boolean>,
    actions: HostsActions,
) {
    // In selecting mode no button or menu is composed, so nothing reads or changes menuOpen.
    if (!state.selecting) {
        Box {
            KeelIconButton(
                icon = Icons.Rounded.MoreVert,
                contentDescription = "Actions for ${ui.label}",
                onClick = { menuOpen.value = true },
            )
            DropdownMenu(
                expanded = menuOpen.value,
                onDismissRequest = { menuOpen.value = false },
                containerColor = Keel.colors.deck2,
            ) {
                HostRowMenuContent(actions, ui, menuOpen, state)
            }
        }
    }
}
