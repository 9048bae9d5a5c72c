/*
 * Builds the FTP, Telnet and USB serial sections of a host editor form in Compose, plus display
 * labels for proxy types. Each field reads from the draft in HostEditorUiState, or from inherited
 * values when the draft is unset. Every edit goes through actions.update with a copied draft, so
 * the UI always reflects the draft. Change lambdas are remembered per actions instance, so
 * recomposition reuses them until actions changes.
 */
package dev.keel.android.feature.hosts

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import dev.keel.android.ui.components.FormSection
import dev.keel.android.ui.components.KeelDropdown
import dev.keel.android.ui.components.KeelTextField
import dev.keel.android.ui.components.SwitchRow
import dev.keel.core.model.FtpSecurity
import dev.keel.core.model.ProxyType

@Composable
private fun FtpSectionContent(
    security: FtpSecurity,
    actions: HostEditorActions,
    inherited: Inherited,
    draft: HostDraft,
) {
    val onChangeSecurity = remember(actions) { { v: FtpSecurity -> actions.update { it.copy(ftpSecurity = v) } } }
    // The origin hint is dropped once the draft sets ftpSecurity explicitly, so the caption only
    // appears for values that really are inherited.
    val ftpOrigin = inherited.origins["ftp.security"]
                    .takeIf { draft.ftpSecurity == null }
    FtpSecurityChoice(security, onChangeSecurity, ftpOrigin?.let { "Inherited from $it" })
    val encodings = listOf("utf-8", "latin1")
    // The draft value wins over the inherited one: a null draft with an inherited "latin1" selects
    // latin1, while a draft of "utf-8" overrides it.
    val ftpEncoding = draft.ftpEncoding ?: inherited.ftpEncoding
    val onChangeEncoding = remember(actions) { { v: String -> actions.update { it.copy(ftpEncoding = v) } } }
    // The inherited origin is only shown while the draft leaves the value unset.
    val ftpEncodingOrigin = inherited.origins["ftp.encoding"].takeIf { draft.ftpEncoding == null }
    // The helper shows the inherited origin when there is one, and otherwise falls back to the
    // Latin-1 advice.
    KeelDropdown(
        label = "File name encoding",
        options = encodings,
        selected = ftpEncoding,
        labelOf = { ftpEncodingLabel(it) },
        onSelect = onChangeEncoding,
        helper = ftpEncodingOrigin?.let { "Inherited from $it" }
            ?: "Choose Latin-1 for older servers whose file names show up garbled.",
    )
}

/**
 * The when covers every ProxyType, so adding an enum value without a label fails to compile.
 */
fun proxyLabel(t: ProxyType): String = when (t) {
    ProxyType.NONE -> "None"
    ProxyType.SOCKS5 -> "SOCKS5"
    ProxyType.SOCKS4 -> "SOCKS4"
    ProxyType.HTTP -> "HTTP CONNECT"
    ProxyType.COMMAND -> "Command (desktop only)"
}

@Composable
private fun TelnetSection(state: HostEditorUiState, actions: HostEditorActions) {
    val draft = state.draft
    val e = state.errors
    FormSection("Telnet") {
        // Input keeps only digits, capped at five characters; for example, "2a3456789" becomes
        // "23456". A blank port shows the default 23 as a hint.
        KeelTextField(
            value = draft.telnetPort,
            onValueChange = remember(actions) { { v: String -> actions.update { it.copy(telnetPort = v.filter(Char::isDigit).take(5)) } } },
            label = "Port",
            placeholder = "23",
            supporting = if (draft.telnetPort.isBlank()) "Default 23" else null,
            error = e["telnetPort"],
            enabled = true,
            keyboardType = KeyboardType.Number,
        )
        KeelTextField(
            value = draft.telnetUser,
            onValueChange = remember(actions) { { v: String -> actions.update { it.copy(telnetUser = v) } } },
            label = "Username",
            supporting = "Optional. Sent once at the login: prompt.",
            error = e["telnetUser"],
            enabled = true,
        )
        // The password field reads no error key and is masked through isPassword.
        KeelTextField(
            value = draft.telnetPassword,
            onValueChange = remember(actions) { { v: String -> actions.update { it.copy(telnetPassword = v) } } },
            label = "Password",
            supporting = "Telnet sends this unencrypted.",
            isPassword = true,
        )
    }
}

@Composable
private fun SerialSection(state: HostEditorUiState, actions: HostEditorActions) {
    val draft = state.draft
    FormSection(
        "USB serial",
        description = "Plug the adapter in with an OTG cable. Keel asks for permission on connect.",
    ) {
        SerialSectionContent(state, draft, actions)
    }
    Spacer(Modifier.height(4.dp))
    // Local echo sits outside the FormSection, separated from it by the 4 dp spacer.
    SwitchRow(
        label = "Local echo",
        checked = draft.localEcho,
        onCheckedChange = remember(actions) { { z: Boolean -> actions.update { it.copy(localEcho = z) } } },
        description = "Show what you type when the device doesn't echo.",
        compact = false,
    )
}
