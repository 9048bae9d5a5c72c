/*
 * Renders the proxy part of the SSH host editor. Every edit calls actions.update with a copy of
 * the HostDraft, so the fields hold no state of their own and redraw from the new draft.
 * Validation messages are read from state.errors by field name.
 */
package dev.keel.android.feature.hosts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import dev.keel.android.ui.components.KeelDropdown
import dev.keel.android.ui.components.KeelTextField
import dev.keel.core.model.ProxyType

// Proxy settings of the SSH section: a proxy type dropdown and, for SOCKS and HTTP
// proxies, the host, port, username and password fields.
@Composable
private fun sshSectionsContent(draft: HostDraft, actions: HostEditorActions, state: HostEditorUiState) {
    // Proxy
    val proxyChoices = buildList {
        add(ProxyType.NONE)
        add(ProxyType.SOCKS5)
        add(ProxyType.SOCKS4)
        add(ProxyType.HTTP)
        // COMMAND is offered only when the draft already has it, so an existing command proxy
        // stays selectable but cannot be newly chosen here.
        if (draft.proxyType == ProxyType.COMMAND) add(ProxyType.COMMAND)
    }
    // For a COMMAND proxy the dropdown shows a warning helper; for every other type the helper is
    // null and nothing is shown.
    KeelDropdown(
        label = "Proxy type",
        options = proxyChoices,
        selected = draft.proxyType,
        labelOf = { proxyLabel(it) },
        onSelect = { actions.update { d -> d.copy(proxyType = it) } },
        helper = if (draft.proxyType == ProxyType.COMMAND) {
            "Proxy commands only run on the desktop app; connecting from Android will fail."
        } else {
            null
        },
    )
    // Host, port and credentials appear only for SOCKS5, SOCKS4 and HTTP. Switching to NONE or
    // COMMAND hides them without clearing their values in the draft.
    if (draft.proxyType != ProxyType.NONE && draft.proxyType != ProxyType.COMMAND) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            KeelTextField(
                value = draft.proxyHost,
                onValueChange = { actions.update { d -> d.copy(proxyHost = it) } },
                label = "Proxy host",
                modifier = Modifier.weight(1f),
                error = state.errors["proxyHost"],
                singleLine = true,
            )
            // Input is reduced to digits and cut to five characters, so pasting "80:80a" stores
            // "8080" and "123456" stores "12345".
            KeelTextField(
                value = draft.proxyPort,
                onValueChange = { value ->
                    actions.update { d ->
                        d.copy(proxyPort = value.filter { c -> c.isDigit() }.take(5))
                    }
                },
                label = "Port",
                placeholder = if (draft.proxyType == ProxyType.HTTP) "3128" else "1080",
                modifier = Modifier.width(110.dp),
                error = state.errors["proxyPort"],
                supporting = if (draft.proxyPort.isBlank()) {
                    "Default ${if (draft.proxyType == ProxyType.HTTP) "3128" else "1080"}"
                } else {
                    // While the port is blank, the helper names the default: 3128 for HTTP, 1080
                    // for both SOCKS types.
                    null
                },
                singleLine = true,
                keyboardType = KeyboardType.Number,
            )
        }
        KeelTextField(
            value = draft.proxyUser,
            onValueChange = { actions.update { d -> d.copy(proxyUser = it) } },
            label = "Proxy username",
            supporting = "Optional",
            error = state.errors["proxyUser"],
            singleLine = true,
        )
        // isPassword masks the input. Unlike the other fields, this one reads no entry from
        // state.errors.
        KeelTextField(
            value = draft.proxyPassword,
            onValueChange = { actions.update { d -> d.copy(proxyPassword = it) } },
            label = "Proxy password",
            isPassword = true,
        )
    }

}
