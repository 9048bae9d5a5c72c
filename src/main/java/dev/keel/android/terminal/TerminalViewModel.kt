/*
 * Holds the terminal screen's state: session tabs, per-session font overrides, sorted snippets and
 * a pending SFTP route. Tabs follow each session's state and kex, and are checked against the
 * vault's hosts. The UI must call browsed after acting on browse, or the same route stays
 * published.
 */
package dev.keel.android.terminal

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.keel.android.di.AppContainer
import dev.keel.android.sessions.LiveSession
import dev.keel.android.ui.nav.Routes
import dev.keel.core.model.Snippet
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The shell's own concerns: tab-facing state, per-session font sizes, snippets and SFTP jumps.
 */
class TerminalViewModel(private val c: AppContainer) : ViewModel() {

    /** What's open. Republished when the vault changes so a tab whose saved host is gone drops its link. */
    // Each tab combines its own session's state and kex.
    private val tabsOfSessions = c.sessions.sessions.flatMapLatest { sessions ->
        if (sessions.isEmpty()) return@flatMapLatest kotlinx.coroutines.flow.flowOf(emptyList<SessionTabUi>())
        // flatMapLatest drops the old per-session flows whenever the session list itself changes.
        val perTab = sessions.map { s ->
            combine(s.state, s.kex) { st, kx ->
                SessionTabUi(s.info.id, s.info.title, s.info.subtitle, s.info.protocol, s.info.accent, st, s.info.hostId, kx, s.hostKeyAlgo)
            }
        }
        // combine over a list waits for every tab's first value and emits nothing for an empty
        // list, which is why the empty case returns flowOf above.
        combine(perTab) { it.toList() }
    }
    val tabs: StateFlow<List<SessionTabUi>> =
        combine(tabsOfSessions, c.vault.snapshot) { tabs, snap ->
            val known = snap.hosts.mapTo(HashSet()) { it.id }
            // A tab naming host "a" while the vault holds only "b" gets hostId null. Tabs without
            // a hostId pass through unchanged.
            tabs.map { if (it.hostId != null && it.hostId !in known) it.copy(hostId = null) else it }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // ---- Font size --------------------------------------------------------------------------

    private val _fontSizes = MutableStateFlow<Map<String, Int>>(emptyMap())
    val fontSizes: StateFlow<Map<String, Int>> = _fontSizes.asStateFlow()

    /** A size set here wins over the session's own, which wins over the settings default. */
    fun fontFor(s: LiveSession): Int =
        _fontSizes.value[s.info.id] ?: s.info.fontSize ?: c.settings.settings.value.terminal.fontSize

    /**
     * Sizes are clamped, so 40 is stored as 32 and 2 as 6. A later call for the same id replaces
     * the earlier entry.
     */
    fun setFont(id: String, size: Int) = _fontSizes.update { it + (id to size.coerceIn(6, 32)) }

    // ---- Snippets ---------------------------------------------------------------------------

    // A failing vault read yields no snippets rather than an error.
    fun snippets(): List<Snippet> = runCatching {
        c.vault.snapshot.value.snippets.sortedBy { it.label.lowercase() }
    }.getOrDefault(emptyList())

    // ---- Browse files -----------------------------------------------------------------------

    private val _finding = MutableStateFlow<String?>(null)
    val finding: StateFlow<String?> = _finding.asStateFlow()

    /** A navigation request, cleared again by [browsed]. */
    private val _browse = MutableStateFlow<Routes.Sftp?>(null)
    val browse: StateFlow<Routes.Sftp?> = _browse.asStateFlow()

    /**
     * Asks the session for its current remote folder and requests an SFTP route there. Without a
     * path the route opens at home and the user is told why.
     */
    fun browseFiles(sessionId: String, hostId: String) {
        // If a lookup is already pending for any session, this call does nothing.
        if (_finding.value != null) return
        _finding.value = sessionId
        viewModelScope.launch {
            // finally clears the marker even if remoteFolder throws. A throw then ends the
            // coroutine before any route is set.
            val answer = try { c.sessions.remoteFolder(sessionId) } finally { _finding.value = null }
            if (answer.path == null) c.messenger.show(homeFolderBecause(answer.reason))
            else answer.note?.let(c.messenger::show)
            // The route is set even without a path, in which case it opens at home.
            _browse.value = Routes.Sftp(hostId, answer.path, sessionId)
        }
    }

    fun browsed() { _browse.value = null }
}
