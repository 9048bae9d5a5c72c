/*
 * Renders the SSH settings of a host editor as form sections and switch rows, reading from the UI
 * state and sending every change through actions.update with a copy of the draft. Settings that
 * can be null show the draft value when it is set and fall back to the inherited value otherwise.
 * A local flag opens a picker that adds a chosen host to the jump chain.
 */
package dev.keel.android.feature.hosts

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.keel.android.ui.components.FormSection
import dev.keel.android.ui.components.SwitchRow

// SSH part of the host editor: connection, jump hosts, proxy, session,
// environment and algorithm blocks, plus the jump host picker.
@Composable
private fun SshSections(state: HostEditorUiState, actions: HostEditorActions) {
    val draft = state.draft
    val inherited = state.inherited
    // Held with remember, so the flag survives recomposition; the jump host section's callback
    // sets it to true to open the picker below.
    var showJumpPicker by remember { mutableStateOf(false) }

    FormSection("Connection") { connectionFields(state, inherited, actions, draft) }

    FormSection(
        title = "Jump hosts",
        description = "Connect through these hosts first, in order (ProxyJump).",
    ) { jumpHostFields(draft, state, actions) { showJumpPicker = it } }

    FormSection("Proxy") { proxyFields(draft, actions, state) }

    FormSection("Session") { sessionFields(draft, inherited, state, actions) }

    Spacer(Modifier.height(4.dp))
    // When draft.autoReconnect is null the row shows the inherited value; for example, null with
    // inherited true shows on, and any toggle writes a concrete value into the draft, so the host
    // stops following the inherited setting.
    SwitchRow(
        label = "Reconnect automatically",
        checked = draft.autoReconnect ?: inherited.autoReconnect,
        onCheckedChange = { v -> actions.update { it.copy(autoReconnect = v) } },
        description = "Retries with back-off if the connection drops.",
    )
    // Unlike its neighbours, agentForwarding is read straight from the draft with no inherited
    // fallback.
    SwitchRow(
        label = "Forward agent",
        checked = draft.agentForwarding,
        onCheckedChange = { v -> actions.update { it.copy(agentForwarding = v) } },
        description = "Used by the desktop app. Android has no SSH agent to forward, so it is ignored here.",
        showDivider = false,
    )

    FormSection(
        title = "Environment variables",
        description = "Sent when the shell opens (the server must accept them).",
    ) { environmentFields(draft, actions, state) }

    FormSection(
        title = "Algorithms",
        content = algorithmsContent,
    )
    SwitchRow(
        label = "Post-quantum key exchange",
        checked = draft.pqKex ?: inherited.pqKex,
        onCheckedChange = { v -> actions.update { it.copy(pqKex = v) } },
        description = "Protects recorded sessions against future quantum computers. Turn off only for servers that fail to connect.",
    )
    SwitchRow(
        label = "Allow SHA-1 (old servers)",
        checked = draft.legacySha1 ?: inherited.legacySha1,
        onCheckedChange = { v -> actions.update { it.copy(legacySha1 = v) } },
        description = "SHA-1 is broken, so Keel leaves its methods off: ssh-rsa signatures and hmac-sha1. Turn on only for a server too old to offer anything else.",
        showDivider = false,
    )

    // The dialog is composed only while the flag is true; dismissing or picking clears it.
    if (showJumpPicker) {
        // Hosts already in the jump chain are not offered again.
        val candidates = state.otherHosts.filter { it.id !in draft.jumpHostIds }
        HostPickerDialog(
            title = "Add jump host",
            hosts = candidates,
            onDismiss = { showJumpPicker = false },
            onPick = { h ->
                actions.update { it.copy(jumpHostIds = it.jumpHostIds + h.id) }
                showJumpPicker = false
            },
        )
    }
}
