/*
 * Backs a host add/edit/duplicate form, keeping a HostDraft of string and nullable fields in a
 * StateFlow that the screen observes. Construction loads the draft from the vault snapshot (an
 * existing host, a host being copied, or a blank host in a group) and records it as the pristine
 * copy. Each edit goes through update(), which recomputes the dirty flag and, on a group change,
 * the inherited values shown as placeholders. save() validates the draft into a per-field error
 * map and writes it with toHost only when that map is empty, reporting back through onSaved after
 * the vault write returns.
 */
package dev.keel.android.feature.hosts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.keel.android.di.AppContainer
import dev.keel.core.model.FieldOrigin
import dev.keel.core.model.FieldValidation
import dev.keel.core.model.FtpSettings
import dev.keel.core.model.Group
import dev.keel.core.model.Host
import dev.keel.core.model.Protocol
import dev.keel.core.model.ProxySettings
import dev.keel.core.model.ProxyType
import dev.keel.core.model.SerialSettings
import dev.keel.core.model.SshSettings
import dev.keel.core.model.TelnetSettings
import dev.keel.core.model.TerminalAppearance
import dev.keel.core.model.groupChain
import dev.keel.core.model.resolveHostSettings
import dev.keel.core.model.sshFieldOrigin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Editing one host. Fields left empty are inherited from the host's group
 * chain, and the editor shows which group each inherited value comes from.
 * Those sources are rebuilt whenever the group pick changes.
 *
 * Save waits for the vault write before calling back, so a storage error can
 * be reported instead of lost.
 */
class HostEditorViewModel(
    private val c: AppContainer,
    private val hostId: String?,
    initialGroupId: String?,
    duplicateOf: String?,
) : ViewModel() {
    /**
     * Null for a new host or when hostId matches no host in the snapshot. save() replaces it with
     * the stored host, so later saves update that host and toHost keeps its fields that the form
     * doesn't show.
     */
    private var original: Host? = hostId?.let { h -> c.vault.snapshot.value.hosts.firstOrNull { it.id == h } }

    private val _state = MutableStateFlow(HostEditorUiState())
    val state: StateFlow<HostEditorUiState> = _state.asStateFlow()

    /** Form values as they were loaded, used to decide whether anything changed. */
    private val pristine: HostDraft

    init {
        val snapshot = c.vault.snapshot.value
        // When both are given, the edited host wins over the one being duplicated.
        val source = original ?: duplicateOf?.let { id -> snapshot.hosts.firstOrNull { it.id == id } }
        pristine = if (source != null) {
            // A host with no protocol of its own shows the one resolved from its groups, and
            // unknownProtocol is carried so toHost can keep an unrecognized value.
            val resolved = resolveHostSettings(source, snapshot.groups)
            val draft = fromHost(source)
            // Only a duplicate gets the suffix, so duplicating "web" starts with the label "web
            // copy".
            draft.copy(
                protocol = source.protocol ?: resolved.protocol,
                unknownProtocol = resolved.unknownProtocol,
                label = if (original == null) "${draft.label} copy" else draft.label,
            )
        } else {
            // Start from the inherited protocol so a host added inside e.g. an FTP
            // group starts on FTP. Fall back to SSH for an unknown inherited value.
            val resolved = resolveHostSettings(Host(groupId = initialGroupId), snapshot.groups)
            // A new host has only its group set, so every other field starts empty and is
            // inherited.
            HostDraft(
                groupId = initialGroupId,
                protocol = if (resolved.unknownProtocol == null) resolved.protocol else Protocol.SSH,
            )
        }
        // Lists are sorted case-insensitively once here and are not refreshed if the vault changes
        // while the editor is open.
        _state.value = HostEditorUiState(
            isNew = original == null,
            loaded = true,
            draft = pristine,
            groups = snapshot.groups.sortedBy { it.name.lowercase() },
            identities = snapshot.identities.sortedBy { it.label.lowercase() },
            keys = snapshot.keys.sortedBy { it.label.lowercase() },
            snippets = snapshot.snippets.sortedBy { it.label.lowercase() },
            // Only hosts that open a terminal can be jump hosts.
            otherHosts = snapshot.hosts
                .filter { it.id != hostId && resolveHostSettings(it, snapshot.groups).hasTerminal }
                .sortedBy { it.label.lowercase() },
            // Only a local or mosh host's protocol is kept here.
            desktopOnlyProtocol = source?.protocol?.takeIf { it == Protocol.LOCAL || it == Protocol.MOSH },
        )
        // Must follow the state assignment above, because recomputeInherited reads groups and the
        // draft's groupId from _state.
        recomputeInherited()
    }

    /** Apply an edit. Clears shown errors and refreshes inherited values when the group changes. */
    fun update(f: (HostDraft) -> HostDraft) {
        // Captured before the update so a group change can be detected once the new draft is in
        // place.
        val before = _state.value.draft
        _state.update {
            val next = f(it.draft)
            // Any edit hides the errors from the last save. dirty compares with pristine by
            // equality, so editing a field back to its loaded value clears it again.
            it.copy(draft = next, errors = emptyMap(), dirty = next != pristine)
        }
        // Only the group affects inherited values, so other edits skip the recomputation.
        if (_state.value.draft.groupId != before.groupId) recomputeInherited()
    }

    /**
     * Resolves a Host carrying only the draft's groupId, so the values describe what the groups
     * alone provide and ignore the host's own fields. Where no group sets a value, fixed defaults
     * are shown instead: port 22, keep-alive 30, ready timeout 20, auto-reconnect and pqKex on,
     * legacy SHA-1 off. The from map is keyed by field name, with ftp fields prefixed by "ftp.".
     */
    private fun recomputeInherited() {
        val groups = _state.value.groups
        val host = Host(groupId = _state.value.draft.groupId)
        val r = resolveHostSettings(host, groups)

        val from = mutableMapOf<String, String>()
        listOf(
            "port",
            "username",
            "identityId",
            "keepAliveInterval",
            "readyTimeout",
            "autoReconnect",
            "pqKex",
            "legacySha1",
            "startupSnippetId",
            "keyId",
            "password",
        ).forEach { key ->
            (sshFieldOrigin(key, host, groups) as? FieldOrigin.FromGroup)?.let {
                // Only origins in a group are recorded, so a field with any other origin has no
                // entry and shows no group name.
                from[key] = it.group.name
            }
        }
        groupChainName(groups, host.groupId, { it.terminal?.themeId != null })?.let { from["themeId"] = it }
        groupChainName(groups, host.groupId, { it.protocol != null })?.let { from["protocol"] = it }
        groupChainName(groups, host.groupId, { it.ftp?.security != null })?.let { from["ftp.security"] = it }
        groupChainName(groups, host.groupId, { it.ftp?.passive != null })?.let { from["ftp.passive"] = it }
        // isNullOrEmpty means a group holding an empty encoding string is not named as the source.
        groupChainName(groups, host.groupId, { !it.ftp?.encoding.isNullOrEmpty() })?.let { from["ftp.encoding"] = it }

        _state.update {
            it.copy(
                inherited = Inherited(
                    port = "${r.ssh.port ?: 22}",
                    username = r.ssh.username,
                    identityId = r.ssh.identityId,
                    keepAlive = "${r.ssh.keepAliveInterval ?: 30}",
                    readyTimeout = "${r.ssh.readyTimeout ?: 20}",
                    autoReconnect = r.ssh.autoReconnect ?: true,
                    pqKex = r.ssh.pqKex ?: true,
                    legacySha1 = r.ssh.legacySha1 ?: false,
                    startupSnippetId = r.ssh.startupSnippetId,
                    themeId = r.terminal.themeId,
                    protocol = r.protocol,
                    ftpSecurity = r.ftpSecurity,
                    ftpPassive = r.ftpPassive,
                    ftpEncoding = r.ftpEncoding,
                    origins = from,
                ),
            )
        }
    }

    /**
     * Returns the name of the first group in groupChain's list that satisfies has, or null when
     * none does or groupId is null-resolved to an empty chain.
     */
    private fun groupChainName(
        groups: List<Group>,
        groupId: String?,
        has: (Group) -> Boolean,
    ): String? = groupChain(groupId, groups).firstOrNull(has)?.name

    /**
     * Replaces the device list with whatever c.usb.devices() returns on every call, so an
     * unplugged adapter disappears on the next detection.
     */
    fun detectSerial() {
        _state.update { it.copy(serialDevices = c.usb.devices()) }
        if (_state.value.serialDevices.isEmpty()) {
            c.messenger.show("No USB serial adapter found. Connect one with an OTG cable.")
        }
    }

    /** Validate and persist. Invokes [onSaved] with the host id only once the vault write has completed. */
    fun save(onSaved: (String) -> Unit) {
        // Capture an unfinished tag so it isn't silently dropped.
        if (currentDraft().tagInput.isNotBlank()) {
            // Text still in the tag field is folded into tags before validation, and the draft is
            // read again below so the saved host includes it.
            _state.update { s ->
                s.copy(draft = s.draft.copy(tags = addTags(s.draft.tags, s.draft.tagInput), tagInput = ""))
            }
        }
        val d = currentDraft()
        // Keys name the form field. A later put on the same key replaces an earlier message, so
        // for a blank proxy host the "Enter the proxy's address." message below wins over
        // addressProblem's result.
        val errors = buildMap {
            val address = d.address.trim()
            // Serial hosts have no address, so the whole address check is skipped for them.
            if (d.protocol != Protocol.SERIAL && address.isEmpty()) put("address", "Enter a hostname or IP address.")
            else if (d.protocol != Protocol.SERIAL) {
                // A space usually means a port was typed into the address, so say
                // so instead of a generic format error.
                if (address.any { it.isWhitespace() }) {
                    put("address", "Addresses can't contain spaces. Put the port in the Port field.")
                } else {
                    FieldValidation.addressProblem(address)?.let { put("address", it) }
                }
            }
            // With an identity chosen, the username field isn't used, so it isn't checked.
            if (d.identityId == null) {
                FieldValidation.usernameProblem(d.username.trim())?.let { put("username", it) }
            }
            // NONE has no proxy and COMMAND has no proxy host or user, so only the remaining types
            // check these fields.
            if (d.proxyType != ProxyType.NONE && d.proxyType != ProxyType.COMMAND) {
                FieldValidation.addressProblem(d.proxyHost.trim(), "proxy host")?.let { put("proxyHost", it) }
                FieldValidation.usernameProblem(d.proxyUser.trim(), "proxy username")?.let { put("proxyUser", it) }
            }
            // The Telnet username is checked whatever the protocol.
            FieldValidation.usernameProblem(d.telnetUser.trim(), "Telnet username")?.let { put("telnetUser", it) }
            // Check each environment row: name, value and duplicates of earlier rows.
            d.env.forEachIndexed { i, (rawName, value) ->
                val name = rawName.trim()
                // A row with both name and value empty matches no branch and passes; toHost drops
                // rows with a blank name.
                when {
                    // A value with no name is an incomplete row.
                    name.isEmpty() && value.isNotEmpty() -> put("env.$i", "Give the variable a name.")
                    name.isNotEmpty() ->
                        (FieldValidation.envNameProblem(name) ?: FieldValidation.envValueProblem(name, value))
                            ?.let { put("env.$i", it) }
                }
                // Trimmed names are compared with earlier rows only, so the first occurrence is
                // accepted and later ones flagged: rows "PATH" and " PATH " put the error on the
                // second.
                if (name.isNotEmpty() && d.env.take(i).any { it.first.trim() == name }) {
                    put("env.$i", "$name is already set above.")
                }
            }
            // Blank ports pass and are inherited. A non-number gives null, which is outside the
            // range, so "22a", "0" and "70000" all fail.
            d.port.takeIf { it.isNotBlank() }?.let { p -> if (p.toIntOrNull() !in 1..65535) put("port", "Use a port between 1 and 65535.") }
            d.telnetPort.takeIf { it.isNotBlank() }?.let { p -> if (p.toIntOrNull() !in 1..65535) put("telnetPort", "Use a port between 1 and 65535.") }
            d.proxyPort.takeIf { it.isNotBlank() }?.let { p -> if (p.toIntOrNull() !in 1..65535) put("proxyPort", "Use a port between 1 and 65535.") }
            if (d.proxyType != ProxyType.NONE && d.proxyType != ProxyType.COMMAND && d.proxyHost.isBlank()) {
                put("proxyHost", "Enter the proxy's address.")
            }
            // A non-number maps to -1 and fails, while 0 passes and turns keep-alive off.
            d.keepAlive.takeIf { it.isNotBlank() }?.let { k -> if ((k.toIntOrNull() ?: -1) < 0) put("keepAlive", "Use seconds, 0 turns keep-alive off.") }
            // A non-number maps to 0 and fails, so the timeout must be at least 1 second.
            d.readyTimeout.takeIf { it.isNotBlank() }?.let { r -> if ((r.toIntOrNull() ?: 0) <= 0) put("readyTimeout", "Use a number of seconds greater than 0.") }
            // Same rule as the ready timeout: "abc" and "0" fail, "115200" passes.
            d.baud.takeIf { it.isNotBlank() }?.let { b -> if ((b.toIntOrNull() ?: 0) <= 0) put("baud", "Enter a baud rate such as 115200.") }
        }
        // saveAttempts changes on every failed save, so the state differs even when the same
        // errors repeat.
        if (errors.isNotEmpty()) {
            _state.update { it.copy(errors = errors, saveAttempts = it.saveAttempts + 1) }
            return
        }
        // saving is reset in both branches below, so the flag never stays set after the write
        // ends.
        _state.update { it.copy(saving = true) }
        // d was taken before launching, so edits made while the write runs are not in this save.
        viewModelScope.launch {
            try {
                // The vault returns the stored host, and its id is what onSaved receives.
                val saved = c.vault.upsert(toHost(d, original))
                original = saved
                _state.update { it.copy(isNew = false, saving = false) }
                c.messenger.show("Host saved")
                // Leave only after the write has completed.
                onSaved(saved.id)
            } catch (e: Exception) {
                // On failure the draft and original are kept, onSaved is not called, and the
                // exception's message is shown when it has one.
                _state.update { it.copy(saving = false) }
                c.messenger.show(e.message ?: "Could not save the host.")
            }
        }
    }

    private fun currentDraft(): HostDraft = _state.value.draft

    companion object {
        /**
         * Add the tags typed into a tag field to the existing list: split on
         * commas/whitespace, trim, drop blanks and duplicates, keep order.
         */
        fun addTags(tags: List<String>, text: String): List<String> {
            // Existing tags are kept as given and only new parts are checked against them.
            // Example: tags ["web"] and text "db, web  prod" split into "db", "", "web", "",
            // "prod", giving ["web", "db", "prod"].
            val acc = tags.toMutableList()
            for (part in text.split(',', ' ', '\n', '\t')) {
                val t = part.trim()
                if (t.isNotEmpty() && t !in acc) acc.add(t)
            }
            return acc
        }

        /**
         * Stored nulls become empty strings, empty lists or SSH for the protocol. agentForwarding
         * and localEcho are true only when stored as true, and fontSize is truncated to an Int, so
         * 13.5 loads as 13.
         */
        fun fromHost(h: Host): HostDraft {
            val ssh = h.ssh
            val proxy = ssh?.proxy
            return HostDraft(
                label = h.label,
                address = h.address,
                groupId = h.groupId,
                tags = h.tags,
                color = h.terminal?.color,
                notes = h.notes.orEmpty(),
                protocol = h.protocol ?: Protocol.SSH,
                unknownProtocol = h.unknownProtocol,
                port = ssh?.port?.toString().orEmpty(),
                username = ssh?.username.orEmpty(),
                password = ssh?.password.orEmpty(),
                keyId = ssh?.keyId,
                identityId = ssh?.identityId,
                agentForwarding = ssh?.agentForwarding == true,
                jumpHostIds = ssh?.jumpHostIds.orEmpty(),
                proxyType = proxy?.type ?: ProxyType.NONE,
                proxyHost = proxy?.host.orEmpty(),
                proxyPort = proxy?.port?.toString().orEmpty(),
                proxyUser = proxy?.username.orEmpty(),
                proxyPassword = proxy?.password.orEmpty(),
                keepAlive = ssh?.keepAliveInterval?.toString().orEmpty(),
                readyTimeout = ssh?.readyTimeout?.toString().orEmpty(),
                autoReconnect = ssh?.autoReconnect,
                pqKex = ssh?.pqKex,
                legacySha1 = ssh?.legacySha1,
                startupSnippetId = ssh?.startupSnippetId,
                env = (ssh?.env ?: emptyMap()).toList(),
                ftpSecurity = h.ftp?.security,
                ftpPassive = h.ftp?.passive,
                ftpEncoding = h.ftp?.encoding,
                telnetPort = h.telnet?.port?.toString().orEmpty(),
                telnetUser = h.telnet?.username.orEmpty(),
                telnetPassword = h.telnet?.password.orEmpty(),
                serialPath = h.serial?.path.orEmpty(),
                baud = h.serial?.baudRate?.toString().orEmpty(),
                dataBits = h.serial?.dataBits,
                stopBits = h.serial?.stopBits,
                parity = h.serial?.parity,
                flowControl = h.serial?.flowControl,
                newline = h.serial?.newline,
                localEcho = h.serial?.localEcho == true,
                themeId = h.terminal?.themeId,
                fontSize = h.terminal?.fontSize?.toInt(),
                logSessions = h.logSessions,
            )
        }

        /**
         * Starts from the original host and copies each existing settings block, so fields the
         * form doesn't edit are kept. Blank strings, false toggles and empty lists are stored as
         * null rather than as values.
         */
        fun toHost(d: HostDraft, original: Host?): Host {
            val base = original ?: Host()
            // Trims and returns null for an empty result. Passwords use isNotEmpty without
            // trimming instead, so a password of spaces is kept.
            fun String.nonBlank(): String? = trim().takeIf { it.isNotEmpty() }
            val ssh = (base.ssh ?: SshSettings()).copy(
                port = d.port.nonBlank()?.toIntOrNull(),
                username = d.username.nonBlank(),
                password = d.password.takeIf { it.isNotEmpty() },
                keyId = d.keyId,
                identityId = d.identityId,
                agentForwarding = if (d.agentForwarding) true else null,
                jumpHostIds = d.jumpHostIds.takeIf { it.isNotEmpty() },
                proxy = if (d.proxyType == ProxyType.NONE) {
                    // Choosing NONE drops all stored proxy settings, not just the type.
                    null
                } else {
                    (base.ssh?.proxy ?: ProxySettings()).copy(
                        type = d.proxyType,
                        host = d.proxyHost.nonBlank(),
                        port = d.proxyPort.nonBlank()?.toIntOrNull(),
                        username = d.proxyUser.nonBlank(),
                        password = d.proxyPassword.takeIf { it.isNotEmpty() },
                    )
                },
                keepAliveInterval = d.keepAlive.nonBlank()?.toIntOrNull(),
                readyTimeout = d.readyTimeout.nonBlank()?.toIntOrNull(),
                env = d.env
                    .filter { it.first.isNotBlank() }
                    .associate { (name, value) -> name.trim() to value }
                    .ifEmpty { null },
                autoReconnect = d.autoReconnect,
                pqKex = d.pqKex,
                legacySha1 = d.legacySha1,
                startupSnippetId = d.startupSnippetId,
            )
            // Port and username are kept even when the protocol isn't Telnet, so switching back
            // restores them.
            val telnet = (base.telnet ?: TelnetSettings()).copy(
                port = d.telnetPort.nonBlank()?.toIntOrNull(),
                username = d.telnetUser.nonBlank(),
                password = d.telnetPassword.takeIf { it.isNotEmpty() },
            )
            // An unparsable baud becomes null here, but save() has already rejected non-positive
            // and non-numeric rates.
            val serial = (base.serial ?: SerialSettings()).copy(
                path = d.serialPath.nonBlank(),
                baudRate = d.baud.nonBlank()?.toIntOrNull(),
                dataBits = d.dataBits,
                stopBits = d.stopBits,
                parity = d.parity,
                flowControl = d.flowControl,
                localEcho = if (d.localEcho) true else null,
                newline = d.newline,
            )
            val ftp = (base.ftp ?: FtpSettings()).copy(
                security = d.ftpSecurity,
                passive = d.ftpPassive,
                encoding = d.ftpEncoding,
            )
            // fontSize goes back to Double, so a stored 13.5 saved through the form becomes 13.0.
            val terminal = (base.terminal ?: TerminalAppearance()).copy(
                themeId = d.themeId,
                fontSize = d.fontSize?.toDouble(),
                color = d.color,
            )
            return base.copy(
                label = d.label.nonBlank() ?: d.address.trim(),
                address = d.address.trim(),
                groupId = d.groupId,
                tags = d.tags,
                notes = d.notes.takeIf { it.isNotBlank() },
                // Preserve an unrecognized protocol rather than overwriting it with
                // the editor's default.
                protocol = if (d.unknownProtocol != null) base.protocol else d.protocol,
                unknownProtocol = if (original == null) d.unknownProtocol else base.unknownProtocol,
                ssh = ssh.nullIfEmpty(SshSettings()),
                telnet = telnet.nullIfEmpty(TelnetSettings()),
                serial = serial.nullIfEmpty(SerialSettings()),
                ftp = ftp.nullIfEmpty(FtpSettings()),
                terminal = terminal.nullIfEmpty(TerminalAppearance()),
                logSessions = d.logSessions,
            )
        }

        /**
         * A settings block equal to a freshly constructed default is stored as null, so a host
         * with no Telnet fields gets telnet = null rather than an empty block.
         */
        private fun <T> T.nullIfEmpty(empty: T): T? = if (this == empty) null else this
    }
}
