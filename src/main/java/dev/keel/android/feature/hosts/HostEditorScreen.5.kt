/*
 * Renders the ordered jump-host chain of a host draft. Each id in draft.jumpHostIds is looked up
 * in state.otherHosts for its label and address. Edits go through actions.update as a change to
 * the current draft, and adding is handed off by setting the caller-owned addVisible flag.
 */
package dev.keel.android.feature.hosts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import dev.keel.android.ui.components.KeelIconButton
import dev.keel.android.ui.components.MonoText
import dev.keel.android.ui.components.TonalButton
import dev.keel.android.ui.theme.Keel

@Composable
private fun SshSectionsContent(
    draft: HostDraft,
    state: HostEditorUiState,
    actions: HostEditorActions,
    addVisible: MutableState<Boolean>,
) {
    // An empty chain shows only this note, and the add button below still renders.
    if (draft.jumpHostIds.isEmpty()) {
        Text(
            "None. Connects directly.",
            color = Keel.colors.ink3,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    draft.jumpHostIds.forEachIndexed { index, jump ->
        val candidate = state.otherHosts.find { it.id == jump }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(6.dp))
                .background(Keel.colors.deck)
                .padding(start = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Shows the 1-based hop position, so index 0 is labelled "1".
            Text(
                "${index + 1}",
                color = Keel.colors.ink3,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.width(20.dp),
            )
            // The weight gives this column the width left over after the number and the close
            // button.
            Column(modifier = Modifier.weight(1f).padding(vertical = 8.dp)) {
                Text(candidate?.label ?: "Missing host", color = Keel.colors.ink, style = MaterialTheme.typography.titleSmall)
                if (candidate != null) MonoText(candidate.address)
            }
            KeelIconButton(
                Icons.Rounded.Close,
                "Remove ${candidate?.label ?: "jump host"}",
                onClick = remember(actions, index) {
                    { actions.update { current -> current.copy(jumpHostIds = current.jumpHostIds.filterIndexed { i, _ -> i != index }) } }
                },
            )
        }
    }
    // This only raises the shared flag; picking and appending a host happens wherever addVisible
    // is read.
    TonalButton("Add jump host", onClick = remember { { addVisible.value = true } }, icon = Icons.Rounded.Add)
}
