/*
 * Small pieces the file browser's rows and dialogs draw: the compare mark chip beside an entry,
 * and a radio choice row with an optional hint.
 */
package dev.keel.android.feature.sftp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import dev.keel.android.ui.components.TagChip
import dev.keel.android.ui.theme.Keel

/** The compare [mark] of an entry, as a small chip with its heading. */
@Composable
internal fun MarkChip(mark: CompareMark) {
    TagChip(mark.label)
}

/**
 * One choice among several: a radio button, the [label] and, under it, an optional [hint]. The
 * whole row picks the choice.
 */
@Composable
internal fun ChoiceRow(label: String, hint: String?, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        RadioButton(selected = selected, onClick = null)
        Column(Modifier.weight(1f)) {
            Text(label, color = Keel.colors.ink, style = MaterialTheme.typography.bodyLarge)
            if (hint != null) {
                Text(hint, color = Keel.colors.ink2, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
