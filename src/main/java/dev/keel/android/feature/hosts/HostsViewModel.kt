/*
 * Turns the vault snapshot, screen-local state and the set of hosts with open sessions into one
 * HostsUiState for the hosts list, which is recomputed whenever any of the three changes. Public
 * methods only edit the local Ui flow or call the vault and session services; the combined state
 * then updates on its own. Browsing shows one group level with pinned hosts first, while a query
 * or tag filter switches to a flat search across a group's whole subtree. Connecting, deleting and
 * moving also clear the selection.
 */
package dev.keel.android.feature.hosts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.keel.android.di.AppContainer
import dev.keel.android.sessions.OpenTarget
import dev.keel.core.model.Group
import dev.keel.core.model.Host
import dev.keel.core.model.Protocol
import dev.keel.core.model.SshSettings
import dev.keel.core.model.TelnetSettings
import dev.keel.core.model.VaultSnapshot
import dev.keel.core.model.ftpDefaultPort
import dev.keel.core.model.ftpPort
import dev.keel.core.model.parseQuickConnect
import dev.keel.core.model.resolveHostSettings
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HostsViewModel(private val c: AppContainer) : ViewModel() {
    /**
     * Screen-local state. Each mutator below rewrites it with update, and every change reruns
     * build through state.
     */
    internal val ui = MutableStateFlow(Ui())

    /**
     * A new session list makes transformLatest switch to combining every session's state flow. A
     * host id counts as live while at least one session for it is live, and sessions with no host
     * id are skipped; with no sessions the set is empty.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val liveHostIds: Flow<Set<String>> = c.sessions.sessions
        .transformLatest { list -> liveHostIdsFlatMap(list) }

    /**
     * Holds the default HostsUiState until the first combined emission. It keeps running for 5 s
     * after the last collector leaves.
     */
    val state: StateFlow<HostsUiState> =
        combine(c.vault.snapshot, ui, liveHostIds) { snap, u, live -> build(snap, u, live) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), HostsUiState())

    init {
        // Clear stale selection whenever the snapshot refreshes
        viewModelScope.launch {
            // Matching against a hash set keeps each check constant time. For example, selection
            // {a, b} with snapshot hosts {a} becomes {a} after b is deleted.
            c.vault.snapshot.collect(SnapshotCollector(this@HostsViewModel))
        }
    }

    /**
     * Returns the group ids above id, root first, without id itself, read from the current
     * snapshot value. With groups A ← B ← C, ancestors("C") gives [A, B]. The walk stops at a
     * missing parent or an id already in the chain, so a parent cycle ends the loop.
     */
    private fun ancestors(id: String?): List<String> {
        val byId = c.vault.snapshot.value.groups.associateBy { it.id }
        val chain = ArrayList<String>()
        var g = id?.let { byId[it] }?.parentId?.let { byId[it] }
        while (g != null && chain.none { it == g!!.id }) {
            chain.add(0, g.id)
            g = g.parentId?.let { byId[it] }
        }
        return chain
    }

    /**
     * Unlike ancestors(), these crumbs include the current group itself. With A ← B and B open,
     * they are [A, B]; seen stops the walk on a repeated id.
     */
    private fun build(snap: VaultSnapshot, u: Ui, liveHosts: Set<String>): HostsUiState {
        val groups = snap.groups
        val hosts = snap.hosts
        val byGroup = groups.associateBy { it.id }

        val ancestors = ArrayList<Crumb>()
        var g: Group? = u.groupId?.let { byGroup[it] }
        val seen = HashSet<String>()
        while (g != null && seen.add(g.id)) {
            ancestors.add(0, Crumb(g.id, g.name))
            g = g.parentId?.let { byGroup[it] }
        }

        val q = u.query.trim().lowercase()
        // A query or any active tag means search mode: no pinned section, no group rows, and each
        // row shows its folder name.
        val scoped = q.isNotEmpty() || u.tags.isNotEmpty()
        val visibleHosts = when {
            // A search covers the current group and every group below it
            scoped -> if (u.groupId == null) hosts.filter { match(u, q, it) } else {
                val tree = descendants(groups, u.groupId)
                hosts.filter { it.groupId in tree && match(u, q, it) }
            }

            // A host without groupId is exactly like an orphaned host
            else -> hosts.filter { h ->
                val id = h.groupId?.takeIf { it.isNotEmpty() }
                // A blank groupId counts as none. At the root, hosts with no group and hosts whose
                // group no longer exists are both listed.
                id == u.groupId || (u.groupId == null && id != null && byGroup[id] == null)
            }
        }
        // Newest first by negated lastUsed, then label ignoring case. Null counts as 0, so
        // lastUsed 200, 100, null sort in that order.
        val allRows = visibleHosts.map { row(it, groups, byGroup, it.id in liveHosts, scoped) }
            .sortedWith(compareBy({ -(it.lastConnectedAt ?: 0) }, { it.label.lowercase() }))
        // Pinned rows keep the same order as allRows.
        val pinned = if (scoped) emptyList() else {
            val pinnedIds = visibleHosts.filter { it.pinned == true }.mapTo(HashSet()) { it.id }
            allRows.filter { it.id in pinnedIds }
        }
        // Removing the pinned rows here means no host shows twice in browse mode.
        val rest = if (scoped) allRows else allRows.filter { it !in pinned }

        // At the root this takes both top-level groups (null parent equals null groupId) and
        // groups whose parent is missing. The host count covers the whole subtree, including the
        // child itself, while the group count covers direct children only.
        val groupRows = if (scoped) emptyList() else groups
            .filter { it.parentId == u.groupId || (u.groupId == null && it.parentId != null && byGroup[it.parentId] == null) }
            .map { child ->
                val sub = descendants(groups, child.id)
                GroupRowUi(
                    child.id, child.name, child.color,
                    hostCount = hosts.count { it.groupId in sub },
                    groupCount = groups.count { it.parentId == child.id },
                )
            }.sortedBy { it.name.lowercase() }

        // allTags and total come from every host, not only the visible ones.
        return HostsUiState(
            path = ancestors,
            groups = groupRows,
            pinned = pinned,
            hosts = rest,
            query = u.query,
            searching = u.searching,
            allTags = hosts.flatMap { it.tags }.distinct().sortedBy { it.lowercase() },
            selectedTags = u.tags,
            selection = u.selection,
            quickConnect = u.quick,
            quickConnectError = u.quickError,
            totalHosts = hosts.size,
        )
    }

    /**
     * Depth-first walk, since removeLast pops like a stack, and the result includes start. A
     * failed out.add skips ids already visited. With A → B, C and B → D, descendants of A are {A,
     * B, D, C}. Each pop scans every group.
     */
    private fun descendants(groups: List<Group>, start: String): Set<String> {
        val out = HashSet<String>()
        val queue = ArrayDeque(listOf(start))
        while (queue.isNotEmpty()) {
            val id = queue.removeLast()
            if (!out.add(id)) continue
            groups.filter { it.parentId == id }.forEach { queue.add(it.id) }
        }
        return out
    }

    /**
     * Tags act as AND: the host must carry every active tag. The query, which build passes already
     * trimmed and lowercased, acts as OR across label, address, any tag, or SSH username. With
     * active tags {prod, db}, a host tagged only prod fails.
     */
    private fun match(ui: Ui, q: String, h: Host): Boolean {
        if (ui.tags.isNotEmpty() && !h.tags.containsAll(ui.tags)) return false
        if (q.isEmpty()) return true
        return h.label.lowercase().contains(q) ||
            h.address.lowercase().contains(q) ||
            h.tags.any { it.lowercase().contains(q) } ||
            h.ssh?.username?.lowercase()?.contains(q) == true
    }

    private fun row(
        h: Host,
        groups: List<Group>,
        byId: Map<String, Group>,
        live: Boolean,
        showFolder: Boolean,
    ): HostRowUi {
        val settings = resolveHostSettings(h, groups)
        val unknown = settings.unknownProtocol
        // An unknown protocol takes priority over everything else, so such rows show only the
        // notice and the address.
        val sub = when {
            unknown != null -> "Needs a newer Keel · ${h.address}"
            // Shows 115200 when no baud rate is set.
            settings.protocol == Protocol.SERIAL -> "serial · ${settings.serial.baudRate ?: 115200} baud"
            // The port suffix appears only when a port is set and is not 23.
            settings.protocol == Protocol.TELNET -> "telnet ${h.address}${settings.telnet.port?.takeIf { it != 23 }?.let { ":$it" } ?: ""}"
            settings.protocol == Protocol.LOCAL -> "local shell"

            settings.protocol == Protocol.FTP -> buildString {
                append("ftp ")
                // An explicit username wins; otherwise the username of the linked identity in the
                // current snapshot is used.
                val account = settings.ssh.username ?: settings.ssh.identityId?.let { identityId ->
                    c.vault.snapshot.value.identities.firstOrNull { it.id == identityId }?.username
                }
                if (!account.isNullOrBlank()) append(account).append('@')
                append(h.address)
                // The standard FTP port depends on the security mode.
                val p = ftpPort(h, groups, settings)
                // The port suffix is added only when it differs from the default for the security
                // mode.
                if (p != ftpDefaultPort(settings.ftpSecurity)) append(':').append(p)
            }

            else -> buildString {
                val u = settings.ssh.username ?: settings.ssh.identityId?.let { identityId ->
                    c.vault.snapshot.value.identities.firstOrNull { it.id == identityId }?.username
                }
                if (!u.isNullOrBlank()) append(u).append('@')
                append(h.address)
                val p = settings.ssh.port
                if (p != null && p != 22) append(':').append(p)
            }
        }
        // The host's own terminal color wins. Otherwise the nearest group up the chain that has a
        // color supplies it.
        var color = h.terminal?.color
        if (color == null) {
            var g = h.groupId?.let { byId[it] }
            val seen = HashSet<String>()
            while (g != null && seen.add(g.id)) {
                if (g.color != null) {
                    color = g.color; break
                }
                g = g.parentId?.let { byId[it] }
            }
        }
        // A blank label falls back to the address. The folder is the direct group's name, shown
        // only in search mode, and null if that group is missing.
        return HostRowUi(
            id = h.id,
            label = h.label.ifBlank { h.address },
            address = sub,
            protocol = settings.protocol,
            accent = color,
            lastConnectedAt = h.lastConnectedAt,
            tags = h.tags,
            live = live,
            groupName = if (showFolder) h.groupId?.let { byId[it]?.name } else null,
            unknownProtocol = settings.unknownProtocol,
        )
    }

    /**
     * Entering a group drops the current selection.
     */
    fun openGroup(id: String?) = ui.update { it.copy(groupId = id, trail = ancestors(id), selection = emptySet()) }

    /**
     * Returns false at the root so the caller can handle back itself. An unknown current group
     * also leads to the root. The selection is kept here, unlike openGroup.
     */
    fun up(): Boolean {
        val id = ui.value.groupId ?: return false
        val parent = c.vault.snapshot.value.groups.firstOrNull { it.id == id }?.parentId
        ui.update { it.copy(groupId = parent, trail = ancestors(parent)) }
        return true
    }

    fun setQuery(q: String) = ui.update { it.copy(query = q) }

    /**
     * Leaving search clears the query but keeps the active tags.
     */
    fun setSearching(on: Boolean) = ui.update { it.copy(searching = on, query = if (on) it.query else "") }

    fun toggleTag(t: String) = ui.update { it.copy(tags = if (t in it.tags) it.tags - t else it.tags + t) }

    fun toggleSelect(id: String) =
        ui.update { it.copy(selection = if (id in it.selection) it.selection - id else it.selection + id) }

    fun clearSelection() = ui.update { it.copy(selection = emptySet()) }

    /**
     * Selects only the host rows, both pinned and regular, in the latest state value; groups are
     * never selected.
     */
    fun selectAll() {
        val ids = state.value.let { (it.pinned + it.hosts).map { h -> h.id } }.toSet()
        ui.update { it.copy(selection = ids) }
    }

    /**
     * Editing the text clears any earlier parse error.
     */
    fun setQuick(s: String) = ui.update { it.copy(quick = s, quickError = null) }

    /**
     * Whether [hostId] opens a file browser instead of a terminal.
     */
    fun opensFiles(hostId: String): Boolean {
        // Returns false for an unknown id or an unknown protocol.
        val snap = c.vault.snapshot.value
        val host = snap.hosts.firstOrNull { it.id == hostId } ?: return false
        val settings = resolveHostSettings(host, snap.groups)
        return settings.unknownProtocol == null && settings.protocol == Protocol.FTP
    }

    /** Opens tabs for multiple hosts; returns the last new session id. */
    fun connect(hostIds: Collection<String>): String? {
        // FTP hosts are never opened here. In a batch of several, their names are reported. A
        // single FTP id is skipped without a message, and the call returns null.
        val files = hostIds.filter { opensFiles(it) }
        if (files.isNotEmpty() && hostIds.size > 1) {
            val names = c.vault.snapshot.value.hosts.filter { it.id in files }
                .joinToString(", ") { it.label.ifBlank { it.address } }
            c.messenger.show(
                "Skipped $names: FTP hosts have no terminal. Open them one at a time to browse files.",
            )
        }
        var last: String? = null
        // Each open is independent, so a failure shows its message and the loop goes on. last ends
        // as the id of the final successful open.
        hostIds.filter { it !in files }.forEach { id ->
            runCatching { c.sessions.open(OpenTarget.Saved(id)).info.id }
                .onFailure { c.messenger.show(it.message ?: "Could not open the session.") }
                .getOrNull()?.let { last = it }
        }
        clearSelection()
        return last
    }

    fun quickConnect(): String? {
        val text = ui.value.quick.trim()
        // Only a lowercase "telnet " prefix with the space selects Telnet. The rest is parsed the
        // same way for both protocols, after telnet's own "host port" form becomes "host:port".
        val asTelnet = text.startsWith("telnet ")
        val rest = text.removePrefix("telnet ").trim()
        val parsed = parseQuickConnect(if (asTelnet) rest.replace(Regex("""\s+(\d+)$"""), ":$1") else rest)
        if (parsed == null) {
            // The input is kept, so the user can correct it.
            ui.update { it.copy(quickError = "Type a host, e.g. root@10.0.0.5 or deploy@example.com:2222") }
            return null
        }
        val host = if (asTelnet) {
            Host(
                address = parsed.address, label = parsed.address,
                protocol = Protocol.TELNET,
                telnet = TelnetSettings(port = parsed.port, username = parsed.username),
            )
        } else {
            Host(
                address = parsed.address, label = parsed.address,
                protocol = Protocol.SSH,
                ssh = SshSettings(port = parsed.port, username = parsed.username),
            )
        }
        // The input is cleared before opening, so it stays empty even if the open fails.
        ui.update { it.copy(quick = "") }
        return runCatching { c.sessions.open(OpenTarget.AdHoc(host)).info.id }
            .onFailure { c.messenger.show(it.message ?: "Could not connect.") }
            .getOrNull()
    }

    fun delete(ids: Collection<String>) {
        // The deletion runs asynchronously, while the selection is cleared at once. The message
        // count comes from ids.size, not from the vault's result.
        viewModelScope.launch {
            runCatching { c.vault.delete(ids) }
                .onSuccess { c.messenger.show(if (ids.size == 1) "Host deleted" else "${ids.size} hosts deleted") }
                .onFailure { c.messenger.show(it.message ?: "Could not delete.") }
        }
        clearSelection()
    }

    fun deleteGroup(id: String) {
        viewModelScope.launch {
            // The group is deleted through the same vault.delete used for hosts.
            runCatching { c.vault.delete(listOf(id)) }
                .onSuccess { c.messenger.show("Group deleted. Its hosts moved up a level.") }
                .onFailure { c.messenger.show(it.message ?: "Could not delete the group.") }
        }
    }

    fun moveTo(ids: Collection<String>, groupId: String?) {
        viewModelScope.launch {
            // Ids not in the snapshot are dropped, and the message counts only matched hosts, so
            // no match reports "0 hosts moved". A null groupId moves hosts to the root.
            val list = c.vault.snapshot.value.hosts.filter { it.id in ids }
            runCatching { c.vault.upsertAll(list.map { it.copy(groupId = groupId) }) }
                .onSuccess { c.messenger.show(if (list.size == 1) "Host moved" else "${list.size} hosts moved") }
                .onFailure { c.messenger.show(it.message ?: "Could not move.") }
        }
        clearSelection()
    }

    /**
     * Copies the hosts [ids] into [groupId] (null: the root) as new hosts with fresh ids; the
     * originals stay where they are.
     */
    fun copyTo(ids: Collection<String>, groupId: String?) {
        viewModelScope.launch {
            val list = c.vault.snapshot.value.hosts.filter { it.id in ids }
            runCatching { c.vault.upsertAll(list.map { it.copy(id = "", groupId = groupId, pinned = null) }) }
                .onSuccess { c.messenger.show(if (list.size == 1) "Host copied" else "${list.size} hosts copied") }
                .onFailure { c.messenger.show(it.message ?: "Could not copy.") }
        }
        clearSelection()
    }

    fun togglePin(id: String) {
        viewModelScope.launch {
            val host = c.vault.snapshot.value.hosts.firstOrNull { it.id == id } ?: return@launch
            // Pinned is stored as true or null, never false. The result is discarded, so a failure
            // shows no message.
            runCatching { c.vault.upsert(host.copy(pinned = if (host.pinned == true) null else true)) }
        }
    }

    /**
     * Lists every group by name, ignoring case, including the one currently open.
     */
    fun groupsForMove(): List<Group> = c.vault.snapshot.value.groups.sortedBy { it.name.lowercase() }
}
