/*
 * Renders the SSH fields of the host editor from a draft and sends each edit back through
 * actions.update as a copied draft. Choosing an identity hides the username, password and key
 * inputs and shows a summary banner in their place. Empty fields fall back to inherited values in
 * their placeholders and hints, naming the source where one is recorded.
 */
package dev.keel.android.feature.hosts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import dev.keel.android.ui.components.Banner
import dev.keel.android.ui.components.BannerTone
import dev.keel.android.ui.components.KeelDropdown
import dev.keel.android.ui.components.KeelTextField
import dev.keel.core.model.Identity

// SSH section of the host editor: identity and key choosers, the username, port and
// password fields, and a banner summarising the chosen identity.
@Suppress("FunctionName")
@Composable
private fun SshSectionsContent(
    state: HostEditorUiState,
    inherited: Inherited,
    actions: HostEditorActions,
    draft: HostDraft,
) {
    // The leading null entry lets the user clear the choice; it is labelled "None" and stores
    // identityId = null.
    val identityOptions: List<Identity?> = listOf(null) + state.identities
    // Selection is looked up by id, so an identityId missing from state.identities shows as
    // unselected. The placeholder shows the inherited identity's label only when that id matches a
    // loaded identity, and "None" otherwise.
    KeelDropdown(
        label = "Identity",
        options = identityOptions,
        selected = state.identities.find { it.id == draft.identityId },
        labelOf = {
            if (it != null) "${it.label} (${it.username})" else "None"
        },
        onSelect = { picked -> actions.update { d -> d.copy(identityId = picked?.id) } },
        helper = "A saved username with its password or key. With none, Keel " +
            "signs in with the fields below. Manage identities in Keychain.",
        placeholder =
            inherited.identityId?.let { id ->
                state.identities.firstOrNull { it.id == id }?.label?.let { name ->
                    "Inherited: $name"
                }
            } ?: "None",
    )
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        if (draft.identityId == null) {
            KeelTextField(
                value = draft.username,
                onValueChange = { v -> actions.update { it.copy(username = v) } },
                label = "Username",
                placeholder = inherited.username ?: "root",
                supporting =
                    if (draft.username.isNotBlank()) {
                        null
                    } else {
                        // With an origin recorded, the hint reads like "admin from X"; without
                        // one, the generic prompt is shown.
                        inherited.origins["username"]?.let {
                            "${inherited.username} from $it"
                        } ?: "Asked when connecting if empty"
                    },
                error = state.errors["username"],
                monospace = true,
                modifier = Modifier.weight(1f),
            )
        } else {
            // The spacer takes the username field's weighted share, so the port field keeps its
            // width and right-hand position.
            Spacer(Modifier.weight(1f))
        }
        // For example, "22a33" becomes "2233" and "123456" becomes "12345"; only the length is
        // capped here.
        KeelTextField(
            value = draft.port,
            onValueChange = { v ->
                // Keep digits only, at most five of them.
                actions.update { d -> d.copy(port = v.filter { it.isDigit() }.take(5)) }
            },
            label = "Port",
            placeholder = inherited.port,
            supporting =
                if (draft.port.isNotBlank()) {
                    null
                } else {
                    // Hints appear only while the field is blank, so typing a value removes the
                    // inherited-source note.
                    inheritedHint(inherited.port, inherited.origins["port"])
                },
            error = state.errors["port"],
            monospace = true,
            keyboardType = KeyboardType.Number,
            modifier = Modifier.width(136.dp),
        )
    }
    if (draft.identityId == null) {
        KeelTextField(
            value = draft.password,
            onValueChange = { v -> actions.update { it.copy(password = v) } },
            label = "Password",
            supporting = "Optional. Leave empty to be asked when connecting.",
            isPassword = true,
        )
        KeelDropdown(
            label = "Key",
            options = listOf(null) + state.keys,
            selected = state.keys.find { it.id == draft.keyId },
            labelOf = {
                if (it != null) "${it.label} · ${it.type}" else "No key"
            },
            onSelect = { picked -> actions.update { d -> d.copy(keyId = picked?.id) } },
            placeholder = "No key",
        )
    } else {
        // The value is null when draft.identityId matches no loaded identity, and then no banner
        // is drawn.
        val signingIn =
            state.identities
                .find { it.id == draft.identityId }
                ?.let { ident ->
                    val auth =
                        when {
                            // A matching key wins over a saved password. A keyId that matches no
                            // loaded key falls through to the password check.
                            state.keys.any { it.id == ident.keyId } -> {
                                " with key ${state.keys.first { it.id == ident.keyId }.label}"
                            }
                            ident.password != null -> " with a saved password"
                            else -> ""
                        }
                    "Signs in as ${ident.username}$auth"
                }
        if (signingIn != null) Banner(text = signingIn, tone = BannerTone.Info)
    }
}
