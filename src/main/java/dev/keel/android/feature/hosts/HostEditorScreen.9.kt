/*
 * Renders the FTP form of the host editor from a HostEditorUiState. Values come from the draft and
 * fall back to the inherited settings, and every edit goes back through actions.update as a copy
 * of the draft. Choosing an identity swaps the username and password fields for a banner that
 * describes how the identity signs in.
 */
package dev.keel.android.feature.hosts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import dev.keel.android.ui.components.BannerTone
import dev.keel.android.ui.components.Banner
import dev.keel.android.ui.components.FormSection
import dev.keel.android.ui.components.KeelDropdown
import dev.keel.android.ui.components.KeelTextField
import dev.keel.android.ui.components.SwitchRow
import dev.keel.core.model.Identity
import dev.keel.core.model.ftpDefaultPort

/**
 * The FTP part of the host editor: the connection fields, the FTP section and the passive
 * mode switch. The port placeholder follows the inherited port, or else the default port of
 * the chosen security mode.
 */
@Composable
private fun FtpSections(
    state: HostEditorUiState,
    actions: HostEditorActions,
) {
    val draft = state.draft
    val inherited = state.inherited
    // A security mode set in the draft wins over the inherited one. This one value drives both the
    // port placeholder and ftpSectionFields, so the two always agree.
    val security = draft.ftpSecurity ?: inherited.ftpSecurity
    // A non-null entry in origins["port"] means the port was inherited, so that port string is
    // shown. Otherwise the placeholder is ftpDefaultPort for the resolved security.
    val portDefault = if (inherited.origins["port"] != null) inherited.port else ftpDefaultPort(security).toString()

    FormSection(title = "Connection") {
        // The leading null in the options becomes the "None" entry. Choosing it sets identityId to
        // null. A draft identityId that is null or missing from state.identities also selects that
        // entry.
        KeelDropdown(
            label = "Identity",
            options = listOf(null) + state.identities,
            selected = state.identities.firstOrNull { it.id == draft.identityId },
            labelOf = { identity: Identity? ->
                identity?.let { "${it.label} (${it.username})" } ?: "None"
            },
            onSelect = { identity -> actions.update { it.copy(identityId = identity?.id) } },
            helper = "A saved username and password. With none, Keel signs in with the fields below. " +
                "FTP doesn't use the identity's key.",
            placeholder = inherited.identityId?.let { id ->
                state.identities.firstOrNull { it.id == id }?.label?.let { "Inherited: $it" }
            } ?: "None",
        )
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Without an identity the username field takes the free width. With one, a weighted
            // Spacer fills that width instead, so the fixed 136.dp port field stays at the right
            // end of the row.
            if (draft.identityId == null) {
                KeelTextField(
                    value = draft.username,
                    onValueChange = { actions.update { d -> d.copy(username = it) } },
                    label = "Username",
                    placeholder = inherited.username ?: "anonymous",
                    supporting = when {
                        // The order matters here. A typed username hides the helper. If none is
                        // typed, an inherited username names its source. Otherwise the helper
                        // explains the anonymous sign-in.
                        draft.username.isNotBlank() -> null
                        inherited.origins["username"] != null ->
                            "${inherited.username} from ${inherited.origins["username"]}"
                        else -> "Empty signs in as anonymous"
                    },
                    error = state.errors["username"],
                    enabled = true,
                    modifier = Modifier.weight(1f),
                )
            } else {
                Spacer(Modifier.weight(1f))
            }
            // The input keeps only digits and then cuts to five characters. For example, typing
            // "21a34567" stores "21345".
            KeelTextField(
                value = draft.port,
                onValueChange = { actions.update { d -> d.copy(port = it.filter(Char::isDigit).take(5)) } },
                label = "Port",
                placeholder = portDefault,
                supporting = if (draft.port.isNotBlank()) {
                    null
                } else {
                    // The helper appears only while the port is blank. When the port isn't
                    // inherited, the origin passed here is null.
                    inheritedHint(portDefault, inherited.origins["port"])
                },
                error = state.errors["port"],
                enabled = true,
                keyboardType = KeyboardType.Number,
                modifier = Modifier.width(136.dp),
            )
        }
        // If the chosen identityId matches no saved identity, firstOrNull returns null and no
        // banner is shown. The password field is also hidden in that case.
        if (draft.identityId != null) {
            state.identities.firstOrNull { it.id == draft.identityId }?.let { identity ->
                Banner(
                    text = "Signs in as ${identity.username}" +
                        if (identity.password != null) {
                            " with a saved password"
                        } else {
                            ". The identity has no password, so you're asked for it when connecting."
                        },
                    tone = BannerTone.Info,
                )
            }
        } else {
            // This field appears only when no identity is chosen. An empty value is kept, and the
            // helper says the user is then asked for a password when connecting.
            KeelTextField(
                value = draft.password,
                onValueChange = { actions.update { d -> d.copy(password = it) } },
                label = "Password",
                supporting = "Optional. Leave empty to be asked when connecting.",
                isPassword = true,
            )
        }
    }

    FormSection(title = "FTP") {
        ftpSectionFields(
            security = security,
            actions = actions,
            inherited = inherited,
            draft = draft,
        )
    }
    Spacer(Modifier.height(4.dp))
    // The switch shows the inherited value until it is toggled. Toggling stores an explicit value
    // in the draft, and after that the switch no longer follows the inherited setting.
    SwitchRow(
        label = "Passive mode",
        checked = draft.ftpPassive ?: inherited.ftpPassive,
        onCheckedChange = { on -> actions.update { it.copy(ftpPassive = on) } },
        description =
            "Keel opens the file connections to the server, which works through most firewalls and " +
                "phone networks. Turn off only for servers that need active mode.",
    )
}
