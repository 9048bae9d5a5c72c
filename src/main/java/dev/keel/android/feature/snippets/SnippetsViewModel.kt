/*
 * Builds the snippet library screen's state by combining the vault snapshot, the folder filter,
 * the search query and the open sessions into a single UI state flow that setFilter and setQuery
 * drive. It sends a script to an open terminal session, or runs it over a fresh SSH connection per
 * host and publishes per-host results in a separate flow. It also merges bundled starter packs
 * into the vault, adding, updating and removing snippets according to computed changes.
 */
package dev.keel.android.feature.snippets

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.keel.android.di.AppContainer
import dev.keel.android.prompts.PromptContext
import dev.keel.core.model.Host
import dev.keel.core.model.Protocol
import dev.keel.core.model.resolveHostSettings
import dev.keel.core.model.Snippet
import dev.keel.core.ssh.ConnectOptions
import dev.keel.core.ssh.ConnectTarget
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Snippet library: folder filter + search, run-in-session, and "run on many hosts".
 */
class SnippetsViewModel(private val c: AppContainer) : ViewModel() {

    /** Curated starter packs shipped as an asset; empty if the asset can't be read or parsed. */
    private val packs: List<SnippetPack> by lazy {
        // runCatching covers both a missing asset and a parse error, and lazy means the file is
        // read only once, on first access.
        runCatching {
            c.appContext.assets.open("snippet-packs.json").bufferedReader().use {
                parseSnippetPacks(it.readText())
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Null means no folder filter, so every folder is shown.
     */
    private val filter = MutableStateFlow<String?>(null)
    private val query = MutableStateFlow("")

    /**
     * WhileSubscribed(5_000) keeps the combine running for five seconds after the last collector
     * leaves, and the default state is shown until the first emission.
     */
    val state: StateFlow<SnippetsUiState> =
        combine(c.vault.snapshot, filter, query, c.sessions.sessions) { snap, folder, q, sessions ->
            val snippets = snap.snippets
            // Blank folder names count as no folder; for example "ops", "Deploy" and "" give
            // ["Deploy", "ops"].
            val folders = snippets.mapNotNull { it.folder?.takeIf(String::isNotBlank) }.distinct()
                .sortedBy { it.lowercase(Locale.ROOT) }
            // The folder must match exactly, while the query matches the label or the script
            // ignoring case.
            val filtered = snippets.filter {
                (folder == null || it.folder == folder) &&
                    (q.isBlank() || it.label.contains(q, true) || it.script.contains(q, true))
            }
            // A null key collects folderless and blank-folder snippets; sorting on name == null
            // puts that group last, because false sorts before true.
            val groups = filtered.groupBy { it.folder?.takeIf(String::isNotBlank) }
                .map { (name, snips) ->
                    SnippetFolderUi(name, snips.sortedBy { it.label.lowercase(Locale.ROOT) }.map { row(it) })
                }
                .sortedWith(compareBy({ it.name == null }, { it.name?.lowercase(Locale.ROOT) }))
            SnippetsUiState(
                folders = groups,
                folderNames = folders,
                folderFilter = folder,
                query = q,
                total = snippets.size,
                hasLiveSession = sessions.isNotEmpty(),
                packs = packs.map {
                    PackUi(it.id, it.title, it.description, it.folder, it.snippets.size,
                        missingCount(it, snippets))
                },
            )
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), SnippetsUiState())

    /**
     * The last flag marks scripts that contain a "{{" placeholder.
     */
    private fun row(s: Snippet) =
        SnippetRowUi(s.id, s.label, scriptPreview(s.script), s.description, s.tags, s.script.contains("{{"))

    /**
     * Choosing the active folder again toggles it off; calling setFilter("ops") twice leaves the
     * filter at null.
     */
    fun setFilter(f: String?) { filter.value = if (filter.value == f) null else f }
    fun setQuery(q: String) { query.value = q }

    /**
     * Reads the current snapshot once rather than observing it, and returns null for an unknown
     * id.
     */
    fun snippet(id: String): Snippet? = c.vault.snapshot.value.snippets.firstOrNull { it.id == id }

    /**
     * Keeps only SSH hosts (resolved together with their groups): the run goes over SSH exec.
     */
    fun hosts(): List<Host> = with(c.vault.snapshot.value) {
        hosts.filter { resolveHostSettings(it, groups).protocol == Protocol.SSH }.sortedBy { it.label.lowercase(Locale.ROOT) }
    }

    /** Send to the active live session, else the newest one. */
    fun runInSession(script: String, autoRun: Boolean): Boolean {
        // With no active session, falls back to the last entry in the session list.
        val id = c.sessions.activeId.value
            ?: c.sessions.sessions.value.lastOrNull()?.info?.id
        if (id == null) {
            c.messenger.show("No session is open, so the snippet wasn't sent. Connect to a host, then run it.")
            return false
        }
        // A non-null reply from sendSnippet is shown as a message, but the method still returns
        // true.
        c.sessions.sendSnippet(id, script, autoRun)?.let { c.messenger.show(it) }
        return true
    }

    private val _results = MutableStateFlow<List<HostRunResult>?>(null)
    val results: StateFlow<List<HostRunResult>?> = _results.asStateFlow()
    @Volatile private var runId = 0

    /** Fire [script] over SSH on several hosts; results fill in as each finishes. */
    fun runOnHosts(script: String, hosts: List<Host>) {
        // Replaces any earlier results with one pending row per host, in input order, so every
        // host is listed at once.
        val run = ++runId
        _results.value = hosts.map { HostRunResult(it.id, it.label, running = true) }
        hosts.forEach { host ->
            viewModelScope.launch(PromptContext(host.label)) {
                val result = try {
                    val connection = c.connector.connect(ConnectTarget.Saved(host.id), ConnectOptions())
                    // The connection is closed whether exec returns or throws.
                    try {
                        val exec = connection.exec(script)
                        // The output is stdout, plus stderr on a new line when stderr is not
                        // blank, trimmed as a whole.
                        HostRunResult(host.id, host.label, false, exec.exitCode,
                            (exec.stdout + if (exec.stderr.isNotBlank()) "\n${exec.stderr}" else "").trim())
                    } finally { connection.close() }
                } catch (e: Exception) {
                    // Any exception from connect or exec becomes an error row for that host.
                    HostRunResult(host.id, host.label, false, error = e.message ?: "Could not run on this host.")
                }
                // Only the rows with this host's id are swapped; if the results were cleared
                // first, the list stays null and the result is dropped. A result from an earlier
                // run is dropped too.
                _results.update { list -> if (run != runId) list else list?.map { if (it.hostId == host.id) result else it } }
            }
        }
    }

    fun clearResults() { _results.value = null }

    /** Add the selected starter packs' snippets to the vault. */
    fun addPacks(ids: Collection<String>) {
        // Unknown ids are ignored, and selecting nothing returns silently.
        val selected = packs.filter { it.id in ids }
        if (selected.isEmpty()) return
        val packChanges = packChanges(selected, c.vault.snapshot.value.snippets)
        val names = selected.joinToString(", ") { it.title }
        if (packChanges.count == 0) {
            c.messenger.show(
                if (selected.size == 1) "The $names snippets are already in your vault."
                else "These snippets are already in your vault.",
            ); return
        }
        viewModelScope.launch {
            // Adds and updates are written before deletes; if the delete fails, the upsert is not
            // undone and the failure message is shown.
            runCatching {
                if (packChanges.add.isNotEmpty() || packChanges.update.isNotEmpty()) c.vault.upsertAll(packChanges.add + packChanges.update)
                if (packChanges.remove.isNotEmpty()) c.vault.delete(packChanges.remove)
            }.onSuccess {
                // Only non-zero counts appear; adding 3 and removing 1 gives "added 3, removed 1
                // old".
                val msg = listOfNotNull(packChanges.add.size.takeIf { it > 0 }?.let { "added $it" },
                    packChanges.update.size.takeIf { it > 0 }?.let { "updated $it" },
                    packChanges.remove.size.takeIf { it > 0 }?.let { "removed $it old" }).joinToString(", ")
                c.messenger.show("Snippets: $msg ($names).")
            }.onFailure { c.messenger.show(it.message ?: "Could not add the snippets.") }
        }
    }
}
