/*
 * Renders the host editor as one scrolling form built from the current draft and the screen state.
 * Every control reads its value from `draft` and writes back by passing a copy-transform to
 * `actions.update`, so the draft is never changed in place here. Validation errors, groups,
 * inherited settings and save attempts come from `state`. The chosen protocol decides which fields
 * and sections appear. The protocol-specific sections get `state` and `actions` rather than the
 * draft.
 */
package dev.keel.android.feature.hosts

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import dev.keel.android.terminal.TERMINAL_THEMES
import dev.keel.android.terminal.themeChoiceName
import dev.keel.android.ui.label
import dev.keel.android.ui.components.Banner
import dev.keel.android.ui.components.BannerTone
import dev.keel.android.ui.components.ChangedElsewhereNotice
import dev.keel.android.ui.components.FormSection
import dev.keel.android.ui.components.KeelDropdown
import dev.keel.android.ui.components.KeelTextField
import dev.keel.android.ui.components.ProvideErrorFocus
import dev.keel.android.ui.components.Segmented
import dev.keel.android.ui.components.SwitchRow
import dev.keel.android.ui.theme.Keel
import dev.keel.core.model.Group
import dev.keel.core.model.Protocol

// ── Screen shell ──────────────────────────────────────────────────────

private val protocols = listOf(Protocol.SSH, Protocol.TELNET, Protocol.SERIAL, Protocol.FTP)

@Composable
fun HostEditorScreen(
    state: HostEditorUiState,
    draft: HostDraft,
    actions: HostEditorActions,
    pad: PaddingValues,
) {
    // `imePadding` comes before `verticalScroll`, so the scroll area shrinks above the keyboard.
    // The modifiers after it apply to the scrolled content, so the navigation-bar and 32dp bottom
    // padding scroll with the form instead of staying fixed.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(pad)
            .imePadding()
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
            .padding(bottom = 32.dp),
    ) {
        // The save-attempt counter is passed to `ProvideErrorFocus`, which wraps the whole form,
        // so every field below sits inside it.
        ProvideErrorFocus(saveAttempts = state.saveAttempts) {
            // Caps the form at 720dp so fields do not stretch across wide screens.
            Column(Modifier.widthIn(max = 720.dp)) {
                // Warns when the host was changed elsewhere since this editor loaded.
                ChangedElsewhereNotice()
                // An unknown protocol, or one only the desktop app can open, shows a
                // warning banner; the protocol chips still let the user re-select.
                draft.unknownProtocol?.let { wire ->
                    Banner(
                        "This host uses a connection type (\"$wire\") that this version of Keel can't open. Update Keel to connect to it. " +
                            "Your edits keep that setting unless you pick another protocol.",
                        Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp),
                        BannerTone.Warning,
                    )
                } ?: state.desktopOnlyProtocol?.let { protocol ->
                    Banner(
                        "This host uses ${label(protocol)}, which only the desktop app can open. " +
                            "Your edits keep that setting unless you pick another protocol.",
                        Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp),
                        BannerTone.Warning,
                    )
                }

                FormSection(title = "General") {
                    // The placeholder echoes the address when one is typed. For example, address
                    // "db1" shows "db1", while a blank address shows "Production web".
                    KeelTextField(draft.label, { v -> actions.update { it.copy(label = v) } },
                        label = "Label", placeholder = draft.address.ifBlank { "Production web" })
                    // Serial hosts have no network address, so the field and its "address" error
                    // are not shown for them.
                    if (draft.protocol != Protocol.SERIAL) {
                        KeelTextField(draft.address, { v -> actions.update { it.copy(address = v) } },
                            label = "Address", placeholder = "server.example.com or 10.0.0.5",
                            error = state.errors["address"], keyboardType = KeyboardType.Uri,
                            privacy = true)
                    }
                    // A leading null entry stands for "No group" and writes a null `groupId`. The
                    // inherit hint appears whenever `groupId` is set.
                    KeelDropdown(
                        selected = state.groups.find { it.id == draft.groupId },
                        options = listOf<Group?>(null) + state.groups,
                        labelOf = { it?.name ?: "No group" },
                        onSelect = { g -> actions.update { it.copy(groupId = g?.id) } },
                        label = "Group",
                        helper = if (draft.groupId != null) "Empty fields below inherit this group's settings." else null,
                        placeholder = "No group",
                    )
                    // Both the in-progress tag text and the committed tag list live in the draft,
                    // so partially typed input survives recomposition.
                    TagEditor(draft.tags, draft.tagInput,
                        onTagInput = { v -> actions.update { it.copy(tagInput = v) } },
                        onTags = { t -> actions.update { it.copy(tags = t) } })
                    ColorSwatches(draft.color) { c -> actions.update { it.copy(color = c) } }
                }

                // Chip selection follows a fixed order. An unknown wire protocol selects nothing;
                // a known protocol in the chip list selects itself; any other protocol shows SSH
                // as selected. Tapping a chip sets the protocol and clears `unknownProtocol`,
                // which also removes the warning banner.
                FormSection(title = "Protocol") {
                    // An unknown protocol selects no chip; one missing from the chips shows as SSH.
                    Segmented(
                        protocols,
                        if (draft.unknownProtocol != null) null
                        else if (draft.protocol in protocols) draft.protocol
                        else Protocol.SSH,
                        { p -> p?.let { label(it) } ?: "" },
                        onSelected = { p -> if (p != null) actions.update { it.copy(protocol = p, unknownProtocol = null) } },
                    )
                    // The FTP hint is suppressed while an unknown protocol is kept, since the
                    // chips then show no FTP selection.
                    if (draft.protocol == Protocol.FTP && draft.unknownProtocol == null) {
                        Text(
                            "Files only: opens the file browser, not a terminal.",
                            color = Keel.colors.ink3,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }

                // Protocols without a form of their own get the SSH form.
                when (draft.protocol) {
                    // Only the protocol value picks the section. An unknown protocol falls through
                    // to whatever `draft.protocol` still holds.
                    Protocol.TELNET -> TelnetSection(state, actions)
                    Protocol.SERIAL -> SerialSection(state, actions)
                    Protocol.FTP -> FtpSections(state, actions)
                    else -> SshSections(state, actions)
                }

                // FTP opens a file browser, so terminal appearance settings are hidden for it.
                if (draft.protocol != Protocol.FTP) {
                    FormSection(title = "Terminal") {
                        // The items are null (use the default), "auto", then every theme id. Null
                        // is labelled with the inherited theme's name, or "app setting" when
                        // nothing is inherited, for example "Default (app setting)". The
                        // "Inherited from" hint shows only while the draft's own `themeId` is null
                        // and an origin for it exists.
                        KeelDropdown(
                            selected = draft.themeId,
                            options = listOf(null, "auto") + TERMINAL_THEMES.map { it.id },
                            labelOf = { id -> id?.themeChoiceName()
                                ?: "Default (${state.inherited.themeId?.themeChoiceName() ?: "app setting"})" },
                            onSelect = { v -> actions.update { it.copy(themeId = v) } },
                            label = "Theme",
                            helper = state.inherited.origins["themeId"]
                                ?.takeIf { draft.themeId == null }
                                ?.let { "Inherited from $it" },
                        )
                        FontSizeStepper(draft.fontSize) { v -> actions.update { it.copy(fontSize = v) } }
                    }
                }

                // Notes is multi-line, and `ImeAction.Default` lets the Enter key insert line
                // breaks instead of moving to the next field.
                FormSection(title = "Notes") {
                    KeelTextField(draft.notes, { v -> actions.update { it.copy(notes = v) } },
                        label = "Notes",
                        singleLine = false, minLines = 3, imeAction = ImeAction.Default)
                }

                Spacer(Modifier.height(8.dp))
                // The switch is checked only when `logSessions` is exactly true. Turning it off
                // writes null, never false, so the host goes back to an unset value. It is hidden
                // for FTP, which has no terminal output.
                if (draft.protocol != Protocol.FTP) {
                    SwitchRow(
                        label = "Record session logs",
                        checked = draft.logSessions == true,
                        onCheckedChange = { v -> actions.update { it.copy(logSessions = if (v) true else null) } },
                        description = "Saves terminal output on this device. " +
                            "Find logs in Settings › Session logs.",
                        showDivider = false,
                    )
                }
            }
        }
    }
}
