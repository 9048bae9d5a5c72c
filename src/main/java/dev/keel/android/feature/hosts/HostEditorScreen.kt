/*
 * Renders the host editor as a Material 3 scaffold whose top bar is the shared editor header and
 * whose body is passed to HostEditorScreenContent. The screen keeps no state of its own:
 * everything it shows comes from HostEditorUiState, and every user intent goes out through the
 * HostEditorActions callbacks. The file also holds the protocol and baud-rate picker lists and the
 * FTP warning text.
 */
package dev.keel.android.feature.hosts

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.Usb
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import dev.keel.android.serial.SerialDeviceInfo
import dev.keel.android.terminal.TERMINAL_THEMES
import dev.keel.android.terminal.themeChoiceName
import dev.keel.android.ui.components.Banner
import dev.keel.android.ui.components.BannerTone
import dev.keel.android.ui.components.ChangedElsewhereNotice
import dev.keel.android.ui.components.ChipFlow
import dev.keel.android.ui.components.EditorHeader
import dev.keel.android.ui.components.FormSection
import dev.keel.android.ui.components.KeelDialog
import dev.keel.android.ui.components.KeelDropdown
import dev.keel.android.ui.components.KeelIconButton
import dev.keel.android.ui.components.KeelRow
import dev.keel.android.ui.components.KeelTextField
import dev.keel.android.ui.components.MonoText
import dev.keel.android.ui.components.ProvideErrorFocus
import dev.keel.android.ui.components.Segmented
import dev.keel.android.ui.components.SwitchRow
import dev.keel.android.ui.components.TonalButton
import dev.keel.android.ui.label
import dev.keel.android.ui.theme.Keel
import dev.keel.android.ui.theme.hostAccentPalette
import dev.keel.android.ui.theme.parseHexColor
import dev.keel.core.model.FtpSecurity
import dev.keel.core.model.Group
import dev.keel.core.model.Host
import dev.keel.core.model.Identity
import dev.keel.core.model.Protocol
import dev.keel.core.model.ProxyType
import dev.keel.core.model.Snippet
import dev.keel.core.model.ftpDefaultPort

// Protocols offered by the editor, in picker order.
private val protocols = listOf(Protocol.SSH, Protocol.TELNET, Protocol.SERIAL, Protocol.FTP)

/** Common serial line rates. */
private val bauds = listOf(300, 1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200, 230400, 460800, 921600)

/** Warning for plain FTP, which sends the password and the files unencrypted. */
const val FTP_UNENCRYPTED_WARNING =
    "Not encrypted: the password and the files travel unencrypted, so anyone on the " +
        "network between this phone and the server can read them."

/** The host editor. Stateless: all state lives in [HostEditorUiState] and leaves through
 *  the [actions] callbacks. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HostEditorScreen(
    state: HostEditorUiState,
    actions: HostEditorActions,
    modifier: Modifier = Modifier,
    // Top inset handed to the editor header.
    topInsets: WindowInsets? = null,
) {
    // The draft is read once and feeds both the header title and the body. An existing host whose
    // label is blank or only spaces gets the title "Edit host".
    val draft = state.draft
    // Because the content insets are zero, the padding handed to the body covers only the top bar.
    // Save stays disabled while a save is in progress, which stops a second tap from starting
    // another one.
    Scaffold(
        modifier = modifier,
        containerColor = Keel.colors.hull,
        // The scaffold applies no insets to the content.
        contentWindowInsets = WindowInsets(0),
        topBar = {
            EditorHeader(
                title = if (state.isNew) "New host" else draft.label.ifBlank { "Edit host" },
                onClose = actions::close,
                saveLabel = "Save",
                onSave = actions::save,
                saveEnabled = !state.saving,
                windowInsets = topInsets,
                // Warn before leaving a form the user worked on rather than dropping it silently.
                dirty = state.dirty,
                discardMessage = "Your edits to this host have not been saved.",
            )
        },
    ) { pad ->
        HostEditorScreenContent(state, draft, actions, pad)
    }
}

/*
 * Renders the host editor as one scrolling form built from the current draft and the screen state.
 * Every control reads its value from `draft` and writes back by passing a copy-transform to
 * `actions.update`, so the draft is never changed in place here. Validation errors, groups,
 * inherited settings and save attempts come from `state`. The chosen protocol decides which fields
 * and sections appear. The protocol-specific sections get `state` and `actions` rather than the
 * draft.
 */
// ── Screen shell ──────────────────────────────────────────────────────


@Composable
private fun HostEditorScreenContent(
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
                        "This host uses ${protocol.label()}, which only the desktop app can open. " +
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
                        onText = { v -> actions.update { it.copy(tagInput = v) } },
                        onChange = { t -> actions.update { it.copy(tags = t) } })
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
                        { p -> p?.label() ?: "" },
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

/*
 * Renders the SSH settings of a host editor as form sections and switch rows, reading from the UI
 * state and sending every change through actions.update with a copy of the draft. Settings that
 * can be null show the draft value when it is set and fall back to the inherited value otherwise.
 * A local flag opens a picker that adds a chosen host to the jump chain.
 */
/** The Algorithms section has no fields of its own: its switches follow it. */
private val algorithmsContent: @Composable ColumnScope.() -> Unit = {}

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

/*
 * Renders the SSH fields of the host editor from a draft and sends each edit back through
 * actions.update as a copied draft. Choosing an identity hides the username, password and key
 * inputs and shows a summary banner in their place. Empty fields fall back to inherited values in
 * their placeholders and hints, naming the source where one is recorded.
 */
// SSH section of the host editor: identity and key choosers, the username, port and
// password fields, and a banner summarising the chosen identity.
@Suppress("FunctionName")
@Composable
private fun connectionFields(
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

/*
 * Renders the ordered jump-host chain of a host draft. Each id in draft.jumpHostIds is looked up
 * in state.otherHosts for its label and address. Edits go through actions.update as a change to
 * the current draft, and adding is handed off by setting the caller-owned addVisible flag.
 */
@Composable
private fun jumpHostFields(
    draft: HostDraft,
    state: HostEditorUiState,
    actions: HostEditorActions,
    addVisible: (Boolean) -> Unit,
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
    TonalButton("Add jump host", onClick = remember { { addVisible(true) } }, icon = Icons.Rounded.Add)
}

/*
 * Renders the proxy part of the SSH host editor. Every edit calls actions.update with a copy of
 * the HostDraft, so the fields hold no state of their own and redraw from the new draft.
 * Validation messages are read from state.errors by field name.
 */
// Proxy settings of the SSH section: a proxy type dropdown and, for SOCKS and HTTP
// proxies, the host, port, username and password fields.
@Composable
private fun proxyFields(draft: HostDraft, actions: HostEditorActions, state: HostEditorUiState) {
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

/*
 * Builds parts of a host editor form: keep-alive, timeout and startup snippet fields, environment
 * variable rows, and jump host selection. Every edit goes through actions.update, which gets a
 * copy of the HostDraft with one field changed, so the draft itself is never mutated. When a draft
 * field is blank, the inherited value is shown as a placeholder and hint. Environment rows are
 * addressed by list position, so each helper copies the list and replaces or drops the pair at one
 * index.
 */
// ---------------------------------------------------------------------------
// Keep-alive and startup.
// ---------------------------------------------------------------------------

@Composable
private fun sessionFields(
    draft: HostDraft,
    inherited: Inherited,
    state: HostEditorUiState,
    actions: HostEditorActions,
) {
    // Input is reduced to digits and cut to five characters, so "12a345678" is stored as "12345".
    // remember(actions) keeps one lambda per actions instance across recompositions.
    KeelTextField(
        value = draft.keepAlive,
        onValueChange = remember(actions) { { v -> actions.update { it.copy(keepAlive = v.filter(Char::isDigit).take(5)) } } },
        label = "Keep-alive (seconds)",
        placeholder = inherited.keepAlive,
        error = state.errors["keepAlive"],
        supporting = buildString {
            // The inherited hint appears only while the field is blank, because a typed value
            // overrides it. The note about 0 is always shown.
            if (draft.keepAlive.isBlank()) append(inheritedHint("${inherited.keepAlive} s", inherited.origins["keepAliveInterval"])).append(". ")
            append("0 turns keep-alive off.")
        },
        singleLine = true,
        keyboardType = KeyboardType.Number,
    )
    // Same digit filter as keep-alive but capped at four characters. The helper text becomes null
    // as soon as a value is typed.
    KeelTextField(
        value = draft.readyTimeout,
        onValueChange = remember(actions) { { v -> actions.update { it.copy(readyTimeout = v.filter(Char::isDigit).take(4)) } } },
        label = "Connection timeout (seconds)",
        placeholder = inherited.readyTimeout,
        error = state.errors["readyTimeout"],
        supporting = if (draft.readyTimeout.isBlank()) inheritedHint("${inherited.readyTimeout} s", inherited.origins["readyTimeout"]) else null,
        singleLine = true,
        keyboardType = KeyboardType.Number,
    )

    // A leading null option lets the user clear the override; labelOf renders it as "None".
    val options = listOf<Snippet?>(null) + state.snippets
    // This is null when no loaded snippet has the draft's id, including when the id itself is
    // null.
    val selected = state.snippets.firstOrNull { it.id == draft.startupSnippetId }
    // Falls back to "None" both when nothing is inherited and when the inherited id matches no
    // loaded snippet.
    val inheritedSnippetLabel = inherited.startupSnippetId?.let { id ->
        state.snippets.firstOrNull { it.id == id }?.label?.let { "Inherited: $it" }
    } ?: "None"
    KeelDropdown(
        label = "Startup snippet",
        options = options,
        selected = selected,
        labelOf = remember { { s: Snippet? -> s?.label ?: "None" } },
        onSelect = remember(actions) { { s: Snippet? -> actions.update { it.copy(startupSnippetId = s?.id) } } },
        helper = "Runs right after the shell opens.",
        placeholder = inheritedSnippetLabel,
    )
}

// ---------------------------------------------------------------------------
// Environment variables.
// ---------------------------------------------------------------------------

@Composable
private fun environmentFields(
    draft: HostDraft,
    actions: HostEditorActions,
    state: HostEditorUiState,
) {
    // Rows are identified only by index, and validation errors are looked up under the key
    // "env.$i".
    draft.env.forEachIndexed { i, (key, value) ->
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            KeelTextField(
                value = key,
                onValueChange = remember(actions, i) { { nv -> setEnvName(actions, i, nv) } },
                label = "Name",
                modifier = Modifier.weight(1f),
                error = state.errors["env.$i"],
                singleLine = true,
            )
            KeelTextField(
                value = value,
                onValueChange = remember(actions, i) { { nv -> setEnvValue(actions, i, nv) } },
                label = "Value",
                modifier = Modifier.weight(1.4f),
                singleLine = true,
            )
            KeelIconButton(
                icon = Icons.Rounded.Close,
                contentDescription = "Remove $key",
                onClick = remember(actions, i) { { removeEnv(actions, i) } },
            )
        }
    }
    // Appends an empty pair. Empty or repeated names are not checked here.
    TonalButton(
        text = "Add variable",
        onClick = remember(actions) { { actions.update { it.copy(env = it.env + ("" to "")) } } },
        icon = Icons.Rounded.Add,
    )
}

private fun setEnvName(actions: HostEditorActions, i: Int, nv: String) {
    actions.update { it.withEnvName(i, nv) }
}

/**
 * Only spaces become underscores, so "MY VAR" becomes "MY_VAR" and other whitespace is kept. An
 * index outside the list throws from copy[i].
 */
private fun HostDraft.withEnvName(i: Int, name: String): HostDraft {
    val copy = env.toMutableList()
    val (_, value) = copy[i]
    copy[i] = name.replace(" ", "_") to value
    return copy(env = copy)
}

/**
 * Replaces only the value and keeps it verbatim. The name at index i is carried over unchanged.
 */
private fun setEnvValue(actions: HostEditorActions, i: Int, nv: String) {
    actions.update { state ->
        val copy = state.env.toMutableList()
        val (name, _) = copy[i]
        copy[i] = name to nv
        state.copy(env = copy)
    }
}

/**
 * filterIndexed drops just position i. An index outside the list leaves the list unchanged.
 */
private fun removeEnv(actions: HostEditorActions, i: Int) {
    actions.update { state -> state.copy(env = state.env.filterIndexed { idx, _ -> idx != i }) }
}

// ---------------------------------------------------------------------------
// Jump hosts.
// ---------------------------------------------------------------------------

private fun addJumpHost(actions: HostEditorActions, choosing: MutableState<Boolean>, h: Host) {
    // The chooser is closed before the draft update, so picking a host both dismisses it and
    // records the choice.
    choosing.value = false
    actions.update { it.copy(jumpHostIds = it.jumpHostIds + h.id) }
}

/*
 * Turns FTP encoding and security settings into display text and provides a radio group for
 * choosing the security mode. ftpSecurityLabel and ftpSecurityHint supply the two lines of text
 * for each row of FtpSecurityChoice. The composable keeps no state of its own: the caller passes
 * the current selection in and gets taps back through onSelect. A warning banner appears only
 * while the selection passed in is NONE.
 */
/**
 * Any value other than "latin1" in any letter case is labelled UTF-8, including empty or unknown
 * strings; "LATIN1" gives the Latin-1 label, while "ascii" gives "UTF-8".
 */
fun ftpEncodingLabel(e: String): String =
    when {
        e.equals("latin1", ignoreCase = true) -> "Latin-1 (ISO 8859-1)"
        else -> "UTF-8"
    }

/**
 * The when has no else branch, so adding an FtpSecurity entry stops compilation until a label is
 * added here.
 */
fun ftpSecurityLabel(s: FtpSecurity): String =
    when (s) {
        FtpSecurity.EXPLICIT -> "Explicit TLS — recommended"
        FtpSecurity.IMPLICIT -> "Implicit TLS"
        FtpSecurity.NONE -> "No encryption"
    }

/**
 * Like the label function, this must cover every entry, so each new mode also needs its own hint.
 */
fun ftpSecurityHint(s: FtpSecurity): String =
    when (s) {
        FtpSecurity.EXPLICIT -> "Connects as FTP, then switches to TLS before signing in (AUTH TLS). Usually port 21."
        FtpSecurity.IMPLICIT -> "TLS from the first byte. Usually port 990."
        FtpSecurity.NONE -> "Plain FTP, for servers that offer nothing else."
    }

// --- FTPS security choice ----------------------------------------------------

@Composable
fun FtpSecurityChoice(
    selected: FtpSecurity,
    onSelect: (FtpSecurity) -> Unit,
    hint: String? = null,
) {
    Column {
        Text("Security", color = Keel.colors.ink3, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(4.dp))
        // selectableGroup groups the rows for accessibility services, so they are treated as one
        // radio set.
        Column(Modifier.selectableGroup()) {
            // Rows appear in the declaration order of FtpSecurity, and only the row equal to
            // selected is marked as chosen.
            for (security in FtpSecurity.entries) {
                // The whole row is the tap target, at least 52dp tall. Clipping comes before
                // selectable so the click ripple stays inside the rounded corners.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .selectable(
                            selected = security == selected,
                            onClick = { onSelect(security) },
                            role = Role.RadioButton,
                        )
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onClick is null so the button does not handle taps itself; the row's
                    // selectable takes them, which avoids a second click handler and duplicate
                    // semantics.
                    RadioButton(
                        selected = security == selected,
                        onClick = null,
                        colors = RadioButtonDefaults.colors(
                            selectedColor = Keel.colors.signal,
                            unselectedColor = Keel.colors.ink3,
                        ),
                    )
                    Spacer(Modifier.width(12.dp))
                    // With weight(1f), the text takes the width left after the button and wraps
                    // instead of pushing past the row's edge.
                    Column(Modifier.weight(1f)) {
                        Text(
                            ftpSecurityLabel(security),
                            color = Keel.colors.ink,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        Text(
                            ftpSecurityHint(security),
                            color = Keel.colors.ink3,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
        // The caller's extra hint is shown below all the rows, and only when it is not null.
        hint?.let {
            Text(it, color = Keel.colors.ink3, style = MaterialTheme.typography.bodySmall)
        }
        // The banner follows the selected value passed in, so it appears only after the caller
        // handles onSelect and passes NONE back.
        if (selected == FtpSecurity.NONE) {
            Spacer(Modifier.height(8.dp))
            Banner(
                "Not encrypted: the password and the files travel unencrypted, so anyone on the " +
                    "network between this phone and the server can read them.",
                tone = BannerTone.Warning,
            )
        }
    }
}

/*
 * Renders the FTP form of the host editor from a HostEditorUiState. Values come from the draft and
 * fall back to the inherited settings, and every edit goes back through actions.update as a copy
 * of the draft. Choosing an identity swaps the username and password fields for a banner that
 * describes how the identity signs in.
 */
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

/*
 * Builds the FTP, Telnet and USB serial sections of a host editor form in Compose, plus display
 * labels for proxy types. Each field reads from the draft in HostEditorUiState, or from inherited
 * values when the draft is unset. Every edit goes through actions.update with a copied draft, so
 * the UI always reflects the draft. Change lambdas are remembered per actions instance, so
 * recomposition reuses them until actions changes.
 */
@Composable
private fun ftpSectionFields(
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

/*
 * Renders the serial-port part of a host editor form: a device path field with a detect button,
 * the detected devices, and dropdowns for baud rate, framing, parity, flow control and newline.
 * Every edit goes through actions.update with a copied draft, so the draft alone decides what each
 * control shows. A null or unparseable field displays a default without writing that default back.
 */
/**
 * Takes the detected devices from state but every field value from draft, so a typed path need not
 * match any listed device.
 */
@Composable
private fun SerialSectionContent(state: HostEditorUiState, draft: HostDraft, actions: HostEditorActions) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        KeelTextField(
            value = draft.serialPath,
            onValueChange = { v -> actions.update { it.copy(serialPath = v) } },
            label = "Device",
            modifier = Modifier.weight(1f),
            placeholder = "First adapter found",
            monospace = true,
        )
        // Detection is handed to actions.detectSerial, and the list below shows whatever
        // ends up in state.serialDevices.
        TonalButton("Detect", actions::detectSerial, icon = Icons.Rounded.Usb)
    }
    // A device row is marked selected only when its path equals the draft path exactly. Tapping a
    // row replaces any typed text with that path.
    state.serialDevices.forEach { info ->
        KeelRow(
            title = info.label,
            subtitle = "${info.path} · ${info.driver}",
            monoSubtitle = true,
            selected = info.path == draft.serialPath,
            onClick = { actions.update { it.copy(serialPath = info.path) } },
            showChevron = false,
            minHeight = 48.dp,
        )
    }
    // Baud is kept as text, so a value such as "abc" shows 115200 while the draft still holds
    // "abc" until an option is picked.
    val baudSelected = draft.baud.toIntOrNull() ?: 115200
    KeelDropdown(
        label = "Baud rate",
        options = bauds,
        selected = baudSelected,
        labelOf = { it.toString() },
        onSelect = { b -> actions.update { it.copy(baud = b.toString()) } },
    )

    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        val dataSelected = draft.dataBits ?: 8
        KeelDropdown(
            "Data bits", listOf(5, 6, 7, 8),
            dataSelected, { it.toString() },
            { v -> actions.update { it.copy(dataBits = v) } },
            modifier = Modifier.weight(1f),
        )
        // Stop bits are Doubles. The label prints 1.5 as is and truncates the others, so 2.0 shows
        // "2".
        val stopSelected = draft.stopBits ?: 1.0
        KeelDropdown(
            "Stop bits", listOf(1.0, 1.5, 2.0),
            stopSelected, labelOf = { if (it == 1.5) "1.5" else it.toInt().toString() },
            onSelect = { v -> actions.update { it.copy(stopBits = v) } },
            modifier = Modifier.weight(1f),
        )
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Only the first letter of the parity key is capitalised, so "even" shows "Even".
        val paritySelected = draft.parity ?: "none"
        KeelDropdown(
            "Parity", listOf("none", "even", "odd", "mark", "space"),
            paritySelected, labelOf = { s -> s.replaceFirstChar { it.uppercase() } },
            onSelect = { v -> actions.update { it.copy(parity = v) } },
            modifier = Modifier.weight(1f),
        )
        // Unrecognised flow-control keys also show "None".
        val flowSelected = draft.flowControl ?: "none"
        KeelDropdown(
            "Flow control", listOf("none", "hardware", "software"),
            flowSelected, labelOf = { s ->
                when (s) {
                    "hardware" -> "RTS/CTS"
                    "software" -> "XON/XOFF"
                    else -> "None"
                }
            },
            onSelect = { v -> actions.update { it.copy(flowControl = v) } },
            modifier = Modifier.weight(1f),
        )
    }
    // Newline labels are the keys in upper case, so "crlf" shows "CRLF".
    val newlineSelected = draft.newline ?: "cr"
    KeelDropdown(
        "Enter sends", listOf("cr", "lf", "crlf"),
        newlineSelected, labelOf = { s -> s.uppercase() },
        onSelect = { v -> actions.update { it.copy(newline = v) } },
    )
}

/*
 * Supplies parts of the host editor: a helper that writes a picked serial device's path into the
 * host being edited, and a tag editor composable. The tag editor holds no state of its own. The
 * caller owns the text buffer (text/onText) and the committed list (tags/onChange). Typed
 * separators and the keyboard's Done action move buffer text into the list through
 * HostEditorViewModel.addTags, and tapping a chip removes that tag.
 */
/** Sets the host's serial path to the path of the picked device. */
private fun selectSerialPath(actions: HostEditorActions, info: SerialDeviceInfo) {
    // update is handed a transform of the current host, and copy changes only path, so every other
    // field keeps its value.
    actions.update { it.copy(serialPath = info.path) }
}

/**
 * Callers must feed onText and onChange back into text and tags, or typed input and removals never
 * show.
 */
@Composable
private fun TagEditor(tags: List<String>, text: String, onText: (String) -> Unit, onChange: (List<String>) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Typing a comma or whitespace commits the *complete* tags left of the
        // last separator, and keeps only the trailing partial — so typing
        // "web,eu-west" leaves "web" committed and "eu-west" in the buffer.
        val onValueChange: (String) -> Unit =
            remember(tags, onChange, onText) {
                {
                    // A trailing separator empties the buffer. For example, "web " gives lastSep
                    // 3, so "web" is committed and substring(4) is "".
                    val lastSep = it.indexOfLast { c -> c == ',' || c.isWhitespace() }
                    if (lastSep < 0) {
                        onText(it)
                    } else {
                        onChange(HostEditorViewModel.addTags(tags, it.substring(0, lastSep)))
                        onText(it.substring(lastSep + 1))
                    }
                }
            }
        // text is a remember key so the lambda commits the current buffer; without it a stale
        // earlier buffer would be committed. Done commits even a tag with no separator after it.
        val onDone: () -> Unit =
            remember(onChange, tags, text, onText) {
                {
                    onChange(HostEditorViewModel.addTags(tags, text))
                    onText("")
                }
            }
        KeelTextField(
            value = text,
            onValueChange = onValueChange,
            label = "Tags",
            placeholder = "web, eu-west",
            supporting = "Separate with a comma or space.",
            imeAction = ImeAction.Done,
            onImeAction = onDone,
        )
        // With no committed tags, no chip row is drawn at all.
        if (tags.isNotEmpty()) {
            ChipFlow {
                // tags - tag drops only the first matching entry, so removing a duplicate leaves
                // its other copies.
                tags.forEach { tag ->
                    val onRemove = remember(onChange, tags, tag) { { onChange(tags - tag) } }
                    // clickable sits before padding, so the padded area around the label and icon
                    // is part of the tap target.
                    Row(
                        modifier =
                            Modifier
                                .minimumInteractiveComponentSize()
                                .clip(RoundedCornerShape(6.dp))
                                .background(Keel.colors.deck2)
                                .border(1.dp, Keel.colors.riggingSoft, RoundedCornerShape(6.dp))
                                .clickable(role = Role.Button, onClickLabel = "Remove tag $tag", onClick = onRemove)
                                .padding(start = 10.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(tag, style = MaterialTheme.typography.labelMedium, color = Keel.colors.ink2)
                        Spacer(Modifier.width(4.dp))
                        // The icon has no description because the Row's click label already
                        // announces the removal.
                        Icon(Icons.Rounded.Close, contentDescription = null, modifier = Modifier.size(14.dp), tint = Keel.colors.ink3)
                    }
                }
            }
        }
    }
}

/*
 * Renders a colour picker for host accents, reporting the chosen hex, or null for no colour,
 * through onSelect. ColorSwatches lays out a no-colour swatch and then one swatch per palette
 * entry, each drawn by Swatch. It holds no state of its own: the caller keeps the selection and
 * passes it back as selected. Swatch builds the ring, gap, fill and rim through the order of its
 * modifiers, and accentName gives each swatch its screen-reader label.
 */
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

/*
 * Builds two host-editor controls. FontSizeStepper keeps no state of its own: each button passes a
 * new nullable size to the caller. HostPickerDialog wraps KeelDialog. In single mode the confirm
 * button only closes the dialog. In multi mode it keeps the chosen host ids in remembered state
 * and hands the matching hosts back on confirm.
 */
/**
 * A null value means no size is set, so the app setting applies.
 */
@Composable
fun FontSizeStepper(value: Int?, onChange: (Int?) -> Unit) {
    Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Font size", style = MaterialTheme.typography.bodyLarge, color = Keel.colors.ink)
            Text(
                value?.let { "$it sp" } ?: "Default (app setting)",
                style = MaterialTheme.typography.bodySmall,
                color = Keel.colors.ink3,
            )
        }
        // Steps from 14 sp when no size is set, kept within 6..32 sp.
        KeelIconButton(Icons.Rounded.Remove, "Smaller", { onChange(((value ?: 14) - 1).coerceAtLeast(6)) })
        // With no size set, Larger emits 15 and Smaller emits 13; at 32, Larger emits 32 again.
        KeelIconButton(Icons.Rounded.Add, "Larger", { onChange(((value ?: 14) + 1).coerceAtMost(32)) })
        // The reset button shows only while a size is set.
        if (value != null) {
            KeelIconButton(Icons.Rounded.Close, "Use default", { onChange(null) })
        }
    }
}

/**
 * A themed picker over a host list. The caller receives the picked [Host]. In [multi] mode it
 * becomes a multi-select whose [onPickMany] receives every selected host.
 */
@Composable
fun HostPickerDialog(title: String, hosts: List<Host>, onDismiss: () -> Unit, onPick: (Host) -> Unit, multi: Boolean = false, onPickMany: ((List<Host>) -> Unit)? = null, multiConfirm: (Int) -> String = { n -> if (n == 0) "Run" else "Run on ${hostCount(n)}" }, description: String? = null) {
    // Holds ids rather than hosts. On confirm, hosts is filtered by these ids, so results follow
    // list order and ids missing from hosts are dropped.
    val chosen = remember { mutableStateOf<Set<String>>(emptySet()) }
    KeelDialog(
        title = title,
        onDismiss = onDismiss,
        confirmLabel = if (multi) multiConfirm(chosen.value.size) else "Close",
        onConfirm = { if (multi) onPickMany?.invoke(hosts.filter { it.id in chosen.value }) else onDismiss() },
        confirmEnabled = !multi || chosen.value.isNotEmpty(),
        dismissLabel = if (multi) "Cancel" else null,
    ) {
        // The content gets the same chosen state that the confirm label and button read.
        HostPickerDialogContent(description, hosts, multi, onPick, chosen)
    }
}

/*
 * Builds the body of a host-picker dialog, plus two small text helpers. It shows an optional
 * message, a note when there are no candidates, and one row per host. In multi-select mode each
 * row toggles a host id in a selection set held in a MutableState that the caller owns. In
 * single-select mode a tap reports the host through onPick.
 */
@Composable
private fun HostPickerDialogContent(
    message: String?,
    candidates: List<Host>,
    multiple: Boolean,
    onPick: (Host) -> Unit,
    selection: MutableState<Set<String>>,
) {
    if (message != null) {
        Text(
            message,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    // An empty list still ends with the divider below, so this note stands in for the rows, not
    // for the whole layout.
    if (candidates.isEmpty()) {
        Text(
            "No other hosts saved yet.",
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    candidates.forEach { host ->
        val checked = host.id in hostPickerSelection(selection)
        // The title falls back to the address when the label is blank. The click lambda is
        // remembered with checked as a key, so it is rebuilt whenever a row flips and never
        // toggles from a stale checked value.
        KeelRow(
            title = host.label.ifBlank { host.address },
            subtitle = host.address,
            monoSubtitle = true,
            selected = checked,
            showChevron = false,
            trailing = if (multiple) {
                {
                    // Passing null as the change callback leaves toggling to the row's onClick, so
                    // a tap anywhere on the row has the same effect.
                    Checkbox(
                        checked,
                        null,
                        colors = CheckboxDefaults.colors(
                            checkedColor = Keel.colors.signal,
                            uncheckedColor = Keel.colors.ink3,
                            checkmarkColor = Keel.colors.signalInk,
                        ),
                    )
                }
            } else {
                null
            },
            onClick = remember(multiple, checked, host, onPick) {
                {
                    // In multi-select mode a click toggles the host; otherwise it picks it directly.
                    if (multiple) {
                        val current = hostPickerSelection(selection)
                        // Each tap writes a new set instead of changing the current one. With {a}
                        // selected, tapping b writes {a, b}, and then tapping a writes {b}.
                        setHostPickerSelection(selection, if (checked) current - host.id else current + host.id)
                    } else {
                        onPick(host)
                    }
                }
            },
            minHeight = 52.dp,
        )
    }
    HorizontalDivider(color = Keel.colors.riggingSoft)
}

/** The host ids picked so far in a multi-select picker. */
private fun hostPickerSelection(state: MutableState<Set<String>>): Set<String> = state.value

/**
 * The whole set is replaced in a single write to the state.
 */
private fun setHostPickerSelection(state: MutableState<Set<String>>, selection: Set<String>) {
    state.value = selection
}

/** Describes a value and where it is inherited from. */
fun inheritedHint(value: String?, origin: String?): String = when {
    // A null value takes priority over origin: (null, "team") gives "Not set", ("22", "team")
    // gives "22 from team", and ("22", null) gives "Default 22".
    value == null -> "Not set"
    origin != null -> "$value from $origin"
    else -> "Default $value"
}

/** Sentence-style host count ("3 hosts"). */
fun hostCount(n: Int): String = if (n == 1) "1 host" else "$n hosts"
