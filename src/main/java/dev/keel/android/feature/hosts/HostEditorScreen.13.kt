/*
 * Renders a colour picker for host accents, reporting the chosen hex, or null for no colour,
 * through onSelect. ColorSwatches lays out a no-colour swatch and then one swatch per palette
 * entry, each drawn by Swatch. It holds no state of its own: the caller keeps the selection and
 * passes it back as selected. Swatch builds the ring, gap, fill and rim through the order of its
 * modifiers, and accentName gives each swatch its screen-reader label.
 */
package dev.keel.android.feature.hosts

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import dev.keel.android.ui.components.ChipFlow
import dev.keel.android.ui.theme.Keel
import dev.keel.android.ui.theme.hostAccentPalette
import dev.keel.android.ui.theme.parseHexColor

/** The accent swatch row: a "none" swatch plus the fixed host accent palette. */
@Composable
fun ColorSwatches(selected: String?, onSelect: (String?) -> Unit) {
    Column {
        Text("Color", color = Keel.colors.ink3, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(6.dp))
        // selectableGroup, together with each swatch's RadioButton role, lets accessibility
        // services treat the row as one single-choice group.
        ChipFlow(modifier = Modifier.selectableGroup()) {
            Swatch(hex = null, on = selected == null) { onSelect(null) }
            // The comparison ignores case, so a stored "#e5604d" still marks the "#E5604D" swatch.
            // A null selection matches none of these, because hex is never null inside this loop.
            hostAccentPalette.forEach { hex ->
                Swatch(hex = hex, on = selected.equals(hex, ignoreCase = true)) { onSelect(hex) }
            }
        }
    }
}

@Composable
private fun Swatch(hex: String?, on: Boolean, onClick: () -> Unit) {
    val color = parseHexColor(hex)
    // Modifier order matters here. The outer clip and selectable give a 48 dp circular touch
    // target, and each padding then shrinks the area drawn into. The ring is drawn 6 dp inside the
    // edge, and the fill sits a further 5 dp in.
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(CircleShape)
            .selectable(selected = on, role = Role.RadioButton, onClick = onClick)
            .semantics { contentDescription = accentName(hex) }
            .padding(6.dp)
            // Selection ring: ink when selected, otherwise transparent.
            .border(2.dp, if (on) Keel.colors.ink else Color.Transparent, CircleShape)
            // Gap between the selection ring and the colour.
            .padding(5.dp)
            // The colour itself, or a neutral plate for none, with a hairline rim.
            .clip(CircleShape)
            .background(color ?: Keel.colors.deck2)
            .border(1.dp, Keel.colors.rigging, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The cross is drawn whenever parseHexColor yields null, selected or not. Only a selected
        // swatch with a colour shows a check.
        if (color == null) {
            // No colour: a cross marks the empty plate.
            Icon(Icons.Rounded.Close, contentDescription = null, tint = Keel.colors.ink3, modifier = Modifier.size(14.dp))
        } else if (on) {
            Icon(Icons.Rounded.Check, contentDescription = null, tint = Keel.colors.hull, modifier = Modifier.size(14.dp))
        }
    }
}

/**
 * Names the host accent palette colours for screen readers.
 *
 * Known palette entries get a colour name, null reads as "No color", and
 * anything else falls back to the raw hex.
 */
fun accentName(hex: String?): String = when (hex?.uppercase()) {
    // The input is uppercased before matching, so lowercase hex still gets a name. The fallback
    // label uses the original string, not the uppercased one.
    null -> "No color"
    "#E5604D" -> "Red"
    "#F0B23E" -> "Amber"
    "#4FB39A" -> "Green"
    "#5FB8C2" -> "Teal"
    "#7AA7D6" -> "Blue"
    "#B48AD6" -> "Violet"
    "#D97AA5" -> "Pink"
    "#8DA2B5" -> "Gray"
    else -> "Color $hex"
}
