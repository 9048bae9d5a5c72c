/*
 * Hosts the app's main tabbed screen: Hosts, Files, Keychain, Snippets, Forwarding and Settings.
 * MainTabs keeps the selected tab and the open item as a saveable "kind:id" string, and counts
 * only the sessions that belong to the current window. It gives each tab a list pane and a detail
 * pane. Each tab's private composable builds an actions object that sends screen events either to
 * its view model or back through an open callback. On an expanded window that callback sets the
 * detail string and both panes show side by side; on narrower windows it navigates to a route
 * through MainNavigator.
 */
package dev.keel.android.ui.nav

import androidx.activity.compose.BackHandler
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Code
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.keel.android.data.themeMode
import dev.keel.android.data.wire
import dev.keel.android.diagnostics.copyCrashReport
import dev.keel.android.feature.forwards.ForwardsActions
import dev.keel.android.feature.forwards.ForwardsScreen
import dev.keel.android.feature.forwards.ForwardsViewModel
import dev.keel.android.feature.hosts.HostPickerDialog
import dev.keel.android.feature.hosts.HostsActions
import dev.keel.android.feature.hosts.HostsScreen
import dev.keel.android.feature.hosts.HostsViewModel
import dev.keel.android.feature.hosts.hostCount
import dev.keel.android.feature.keychain.GenerateKeyDialog
import dev.keel.android.feature.keychain.ImportKeyDialog
import dev.keel.android.feature.keychain.KeychainActions
import dev.keel.android.feature.keychain.KeychainScreen
import dev.keel.android.feature.keychain.KeychainTab
import dev.keel.android.feature.keychain.KeychainViewModel
import dev.keel.android.feature.settings.FilesPrefsRoute
import dev.keel.android.feature.settings.SettingsActions
import dev.keel.android.feature.settings.SettingsScreen
import dev.keel.android.feature.settings.SettingsUiState
import dev.keel.android.feature.settings.ShortcutsPrefsRoute
import dev.keel.android.feature.settings.filesSummary
import dev.keel.android.feature.settings.rememberFilePrefs
import dev.keel.android.feature.settings.shortcutsSummary
import dev.keel.android.feature.sftp.FilePrefs
import dev.keel.android.feature.snippets.RunResultsSheet
import dev.keel.android.feature.snippets.SnippetVariablesDialog
import dev.keel.android.feature.snippets.SnippetsActions
import dev.keel.android.feature.snippets.SnippetsScreen
import dev.keel.android.feature.snippets.SnippetsViewModel
import dev.keel.android.files.FilesHost
import dev.keel.android.files.FilesTab
import dev.keel.android.terminal.themeChoiceName
import dev.keel.android.ui.AppKeys
import dev.keel.android.ui.KeelWindows
import dev.keel.android.ui.keelViewModel
import dev.keel.android.ui.LocalAppContainer
import dev.keel.android.ui.LocalWindow
import dev.keel.android.ui.relativeTime
import dev.keel.android.ui.components.KeelDialog
import dev.keel.android.ui.components.KeelRow
import dev.keel.android.ui.theme.ThemeMode
import dev.keel.core.model.Group
import dev.keel.core.model.Host
import dev.keel.core.model.Protocol
import dev.keel.core.model.SyncConfig
import dev.keel.core.model.SyncState
import dev.keel.core.model.VaultType
import dev.keel.core.model.resolveHostSettings
import dev.keel.android.sessions.SessionState
import kotlinx.coroutines.flow.combineTransform
import kotlinx.coroutines.flow.flowOf

/**
 * Takes the text before the first colon, so "host:42" gives "host"; a string with no colon is
 * returned whole, and null stays null.
 */
private fun detailKind(d: String?): String? = d?.substringBefore(':')
/**
 * Takes the text after the first colon, so "host:42" gives "42". Both "newhost:" and a string with
 * no colon give an empty string, which becomes null, so a missing id and an empty id read the
 * same.
 */
private fun detailId(d: String?): String? = d?.substringAfter(':', "")?.ifEmpty { null }

@Composable
fun MainTabs(nav: MainNavigator) {
    val container = LocalAppContainer.current
    // Starts on Hosts and survives configuration changes; the back handler below also treats Hosts
    // as the home tab.
    var tab by rememberSaveable { mutableStateOf(MainTab.Hosts) }
    // Item open in the detail pane as "kind:id"; cleared whenever the tab changes.
    var detail by rememberSaveable { mutableStateOf<String?>(null) }

    // Every open session from the container; they are narrowed to this window below.
    val sessions by container.sessions.sessions.collectAsStateWithLifecycle()
    // Only sessions owned by this window count; a session without an owner belongs to "main".
    val owners by KeelWindows.owners.collectAsStateWithLifecycle()
    val window = LocalWindow.current
    // For example, a session missing from the owners map counts only in the window named "main".
    // Keying on all three inputs refilters whenever a session, an owner or the window changes.
    val windowSessions = remember(sessions, owners, window) {
        sessions.filter { (owners[it.info.id] ?: "main") == window }
    }
    // The combined flow is rebuilt whenever the set of sessions changes. It is true while any
    // session needs attention (failed, reconnecting or closed). An empty list gets an explicit
    // false flow, so no sessions always means not busy.
    val anyBusy by remember(windowSessions) {
        if (windowSessions.isEmpty()) flowOf(false)
        else combineTransform(windowSessions.map { it.state }) { states -> emitSessionAttention(arrayOf<SessionState?>(*states)) }
    }.collectAsStateWithLifecycle(false)
    // Count, titles and busy flag for the scaffold's live-sessions indicator.
    val live = LiveSummary(windowSessions.size, windowSessions.map { it.info.title }, anyBusy)

    // A tab switch requested for a window; only the window it names applies and clears it.
    val pendingTab by AppKeys.pendingTab.collectAsStateWithLifecycle()
    // Runs again each time the request changes. Windows that are not named leave the request in
    // place, so the window it targets can still apply it.
    LaunchedEffect(pendingTab) {
        pendingTab?.let { (targetWindow, targetTab) ->
            if (targetWindow == window) {
                tab = targetTab
                detail = null
                AppKeys.pendingTab.value = null
            }
        }
    }

    // Back on any other tab returns to Hosts and drops the detail item. On Hosts this handler is
    // off, so back goes to the next handler or the system.
    BackHandler(enabled = tab != MainTab.Hosts) { tab = MainTab.Hosts; detail = null }

    // Picking a tab always clears the detail item, so an item never leaks into a tab that cannot
    // show it. The content lambda gets the window's width class.
    TabScaffold(tab, { tab = it; detail = null }, live, { nav.openSessions() }) { widthClass ->
        val wide = widthClass == WidthClass.Expanded
        // Copied once for this composition, so the panes, keys and close callback below all work
        // on the same value.
        val shown = detail
        // Closes the detail pane only if it still shows the item it was opened for.
        val closeDetail: () -> Unit = remember(shown) { { if (detail == shown) detail = null } }
        // Registered after the tab-level handler, so back closes an open item before it would
        // switch tabs.
        BackHandler(enabled = shown != null) { detail = null }
        val emptyPane: @Composable (ImageVector, String, String) -> Unit = { icon, title, body ->
            EmptyPane(icon, title, body)
        }

        // On wide windows an item opens in the detail pane; on compact ones it navigates to its own route.
        fun open(kind: String, id: String?, route: Any) {
            // For example, wide with kind "host" and id "42" gives "host:42", while a null id
            // gives "newhost:", which detailId reads back as null. On compact windows the route is
            // pushed instead and the detail string is left unchanged.
            if (wide) detail = "$kind:${id ?: ""}" else nav.to(route)
        }

        // Both panes are declared without values; every branch of the when assigns them.
        val listPane: @Composable () -> Unit
        val detailPane: @Composable () -> Unit
        when (tab) {
            MainTab.Hosts -> {
                // The list highlights a host only while the detail pane holds a "host" item. Other
                // kinds, such as a folder id under "newgroup", are not passed as a selection.
                listPane = {
                    HostsTab(nav, wide, detailId(detail).takeIf { detailKind(detail) == "host" }) { k, id, route ->
                        open(k, id, route)
                    }
                }
                // The id goes into the same editor argument slot that the compact route would
                // fill: "newhost" carries the current folder, "host" the host being edited, and
                // "dup" the host being copied.
                detailPane = {
                    when (detailKind(shown)) {
                        "newhost" -> HostEditorRoute(null, detailId(shown), null, closeDetail)
                        "newgroup" -> GroupEditorRoute(null, detailId(shown), closeDetail)
                        "host" -> HostEditorRoute(detailId(shown), null, null, closeDetail)
                        "dup" -> HostEditorRoute(null, null, detailId(shown), closeDetail)
                        "group" -> GroupEditorRoute(detailId(shown), null, closeDetail)
                        else -> emptyPane(Icons.Rounded.Dns, "Nothing open here",
                            "Tap a host on the left to connect. Its menu edits it here, and New host opens here too.")
                    }
                }
            }

            MainTab.Files -> {
                listPane = {
                    val snapshot by container.vault.snapshot.collectAsStateWithLifecycle()
                    // Only hosts whose resolved protocol can browse files.
                    val hosts = remember(snapshot) {
                        // Keeps only hosts whose settings, resolved through their groups, give a
                        // known protocol that is SSH, MOSH or FTP. The list is sorted without
                        // regard to case, and a blank label falls back to the address.
                        snapshot.hosts
                            .filter { host ->
                                val resolved = resolveHostSettings(host, snapshot.groups)
                                resolved.unknownProtocol == null &&
                                    (resolved.protocol == Protocol.SSH ||
                                        resolved.protocol == Protocol.MOSH ||
                                        resolved.protocol == Protocol.FTP)
                            }
                            .sortedBy { it.label.lowercase() }
                            .map { FilesHost(it.id, it.label.ifBlank { it.address }, it.address) }
                    }
                    FilesTab(hosts) { id, path -> nav.to(Routes.Sftp(id, path)) }
                }
                // Files never sets a detail item; picking a host always navigates to the SFTP
                // route, even on wide windows.
                detailPane = {
                    emptyPane(Icons.Rounded.Folder, "Files",
                        "This phone’s files and your hosts’ files open from the list.")
                }
            }

            MainTab.Keychain -> {
                // Passes the detail id whatever its kind, since keys and identities are both shown
                // in the same list.
                listPane = {
                    KeychainTabContent(detailId(detail)) { k, id, route -> open(k, id, route) }
                }
                detailPane = {
                    when (detailKind(shown)) {
                        "identity" -> IdentityEditorRoute(detailId(shown), closeDetail)
                        "key" -> KeyDetailRoute(detailId(shown)!!, closeDetail)
                        else -> emptyPane(Icons.Rounded.Key, "Your keys and identities",
                            "Select one to see its public key, export it to servers or edit it.")
                    }
                }
            }

            // A snippet opens for editing through the shared open callback; running one is handled
            // inside SnippetsTab.
            MainTab.Snippets -> {
                listPane = {
                    SnippetsTab(nav, detailId(detail)) { k, id, route -> open(k, id, route) }
                }
                detailPane = {
                    when (detailKind(shown)) {
                        "snippet" -> SnippetEditorRoute(detailId(shown), closeDetail)
                        else -> emptyPane(Icons.Rounded.Code, "Snippets",
                            "Select a snippet to edit it, or tap run to paste it into a session.")
                    }
                }
            }

            MainTab.Forwarding -> {
                // Forwarding rules always use the kind "fwd"; a null id opens the wizard for a new
                // rule.
                listPane = {
                    ForwardsTab { id, route -> open("fwd", id, route) }
                }
                detailPane = {
                    when (detailKind(shown)) {
                        "fwd" -> ForwardWizardRoute(detailId(shown), closeDetail)
                        else -> emptyPane(Icons.Rounded.SwapHoriz, "Port forwarding",
                            "Select a rule to edit it, or add a new one.")
                    }
                }
            }

            MainTab.Settings -> {
                // Settings sections carry no id, so the detail string looks like "terminal:" and
                // detailId gives null.
                listPane = {
                    SettingsTab { k, route -> open(k, null, route) }
                }
                detailPane = {
                    when (detailKind(shown)) {
                        "terminal" -> TerminalPrefsRoute(closeDetail)
                        "files" -> FilesPrefsRoute(closeDetail)
                        "shortcuts" -> ShortcutsPrefsRoute(closeDetail)
                        "logs" -> LogsRoute({ id -> nav.to(Routes.LogViewer(id)) }, closeDetail)
                        "known" -> KnownHostsRoute(closeDetail)
                        "sync" -> SyncSettingsRoute(closeDetail)
                        "shared" -> SharedVaultsSettingsRoute(closeDetail)
                        "security" -> SecurityRoute(closeDetail)
                        "import" -> ImportExportSettingsRoute(closeDetail)
                        "about" -> AboutRoute(closeDetail)
                        else -> emptyPane(Icons.Rounded.Settings, "Settings", "Pick a section on the left.")
                    }
                }
            }
        }

        // key(shown) throws away the detail pane's remembered state whenever a different item
        // opens. On narrow windows an item that is still set, for example after an expanded window
        // was narrowed, takes the whole screen in place of the list.
        if (wide) ListDetail(listPane, { key(shown) { detailPane() } })
        else if (shown != null) key(shown) { detailPane() }
        else listPane()
    }
}

/**
 * Connects the host list's events to HostsViewModel. Editing actions go through open, so they
 * respect the wide or compact choice; connecting and recent hosts go to the navigator directly.
 */
@Composable
private fun HostsTab(navigator: MainNavigator, wide: Boolean, selectedHostId: String?, open: (String, String?, Any) -> Unit) {
    val container = LocalAppContainer.current
    val vm = keelViewModel("hosts") { HostsViewModel(it) }
    val stateHolder = vm.state.collectAsStateWithLifecycle()
    val state by stateHolder
    val moving = rememberSaveable { mutableStateOf(false) }
    var moveOpen by moving
    val copying = rememberSaveable { mutableStateOf(false) }
    var copyOpen by copying
    // The id of the folder being browsed, or null at the top level. New hosts and new groups are
    // placed there.
    val currentFolder = state.path.lastOrNull()?.id
    val actions = HostsTabActions(vm, navigator, container, stateHolder, open, currentFolder, moving, copying)
    HostsScreen(state = state, actions = actions, selectedHostId = selectedHostId)
    // Picking any row closes the dialog and moves the current selection; the top-level row moves
    // it with a null group. The group list is read again on each recomposition while the dialog is
    // open.
    if (moveOpen) {
        val groups = vm.groupsForMove()
        KeelDialog("Move to group",
            onDismiss = { moveOpen = false }, confirmLabel = "Close", onConfirm = { moveOpen = false },
            content = {
                KeelRow("No group (top level)", onClick = { moveOpen = false; vm.moveTo(state.selection, null) },
                    showDivider = false, minHeight = 48.dp)
                groups.forEach { g ->
                    KeelRow(g.name, onClick = { moveOpen = false; vm.moveTo(state.selection, g.id) },
                        showDivider = false, minHeight = 48.dp)
                }
            })
    }
    // "Copy to…" asks for the group the same way; the copies get fresh ids, the originals stay.
    if (copyOpen) {
        val groups = vm.groupsForMove()
        KeelDialog("Copy to group",
            onDismiss = { copyOpen = false }, confirmLabel = "Close", onConfirm = { copyOpen = false },
            content = {
                KeelRow("No group (top level)", onClick = { copyOpen = false; vm.copyTo(state.selection, null) },
                    showDivider = false, minHeight = 48.dp)
                groups.forEach { g ->
                    KeelRow(g.name, onClick = { copyOpen = false; vm.copyTo(state.selection, g.id) },
                        showDivider = false, minHeight = 48.dp)
                }
            })
    }
}

/**
 * Bridges keychain events to KeychainViewModel. The generate and import dialogs are driven by
 * saveable flags, so they stay open across recreation.
 */
@Composable
private fun KeychainTabContent(selectedId: String?, open: (String, String?, Any) -> Unit) {
    val vm = keelViewModel("keychain") { KeychainViewModel(it) }
    val state by vm.state.collectAsStateWithLifecycle()
    val busy by vm.busy.collectAsStateWithLifecycle()
    var generating by rememberSaveable { mutableStateOf(false) }
    var importing by rememberSaveable { mutableStateOf(false) }
    val actions = object : KeychainActions {
        override fun setTab(t: KeychainTab) = vm.setTab(t)
        override fun generate() { generating = true }
        override fun import() { importing = true }
        override fun openKey(id: String) { open("key", id, Routes.KeyDetail(id)) }
        override fun openIdentity(id: String) { open("identity", id, Routes.IdentityEditor(id)) }
        override fun newIdentity() { open("identity", null, Routes.IdentityEditor(null)) }
    }
    KeychainScreen(state, actions, selectedId)
    // Once generation finishes, the callback gets the new key's id, closes the dialog and opens
    // that key through the usual open path.
    if (generating) GenerateKeyDialog(busy, { generating = false }) { t, bits, label, passphrase ->
        vm.generate(t, bits, label, passphrase) { kid -> generating = false; open("key", kid, Routes.KeyDetail(kid)) }
    }
    // The dialog's completion callback is handed straight to the view model, which decides when to
    // call it.
    if (importing) ImportKeyDialog(busy, { importing = false }) { text, label, passphrase, done ->
        vm.import(text, label, passphrase, done)
    }
}

/**
 * Runs a snippet either in the current session or on hosts the user picks. Both paths end in the
 * same variables dialog, steered by the run and runInSession state.
 */
@Composable
private fun SnippetsTab(navigator: MainNavigator, selectedId: String?, openItem: (String, String?, Any) -> Unit) {
    val vm = keelViewModel("snippets") { SnippetsViewModel(it) }
    val state by vm.state.collectAsStateWithLifecycle()
    val results by vm.results.collectAsStateWithLifecycle()
    // Id of the snippet whose variables dialog is showing; null means no dialog.
    var run by rememberSaveable { mutableStateOf<String?>(null) }
    var runInSession by rememberSaveable { mutableStateOf(true) } // true = into session, false = on picked hosts
    // Id of the snippet waiting for a host choice; the picker dialog shows while this is set.
    var pickHostsFor by rememberSaveable { mutableStateOf<String?>(null) }
    // Ids of the picked hosts are saved like the ids above; the hosts are looked up again from them.
    var pickedIds by rememberSaveable { mutableStateOf<List<String>>(emptyList()) }
    val picked = remember(pickedIds) { vm.hosts().filter { it.id in pickedIds } }
    val actions = object : SnippetsActions {
        override fun open(id: String) { openItem("snippet", id, Routes.SnippetEditor(id)) }
        override fun newSnippet() { openItem("snippet", null, Routes.SnippetEditor(null)) }
        // A run in the session opens the variables dialog right away; a run on hosts first asks
        // for the hosts.
        override fun run(id: String, inSession: Boolean) {
            if (inSession) {
                run = id
                runInSession = true
            } else {
                pickHostsFor = id
            }
        }
        override fun setFilter(folder: String?) = vm.setFilter(folder)
        override fun setQuery(q: String) = vm.setQuery(q)
        override fun addPacks(ids: List<String>) = vm.addPacks(ids)
    }
    SnippetsScreen(state, actions, selectedId)
    // Confirming the picker stores the chosen hosts and then opens the same variables dialog with
    // runInSession set to false.
    pickHostsFor?.let { id ->
        HostPickerDialog("Run on hosts", vm.hosts(), { pickHostsFor = null }, {}, true,
            { selected -> pickHostsFor = null; pickedIds = selected.map { it.id }; run = id; runInSession = false })
    }
    val runId = run
    if (runId != null) {
        val snippet = vm.snippet(runId)
        // The snippet no longer exists, so the pending run is dropped instead of showing an empty
        // dialog.
        if (snippet == null) {
            run = null
        } else {
            SnippetVariablesDialog(snippet, { run = null },
                { script ->
                    run = null
                    // A null autoRun counts as true. The sessions screen opens only if the view
                    // model reports that the script went into a session.
                    if (runInSession) { if (vm.runInSession(script, snippet.autoRun != false)) navigator.openSessions() }
                    else vm.runOnHosts(script, picked)
                },
                if (runInSession) "Run" else "Run on ${hostCount(picked.size)}")
        }
    }
    // The results sheet stays up while results exist, and dismissing it clears them in the view
    // model.
    results?.let { r -> RunResultsSheet(r, vm::clearResults) }
}

/**
 * Maps forwarding rule toggles to the view model and passes edit or create up with a rule id, or
 * null for a new rule.
 */
@Composable
private fun ForwardsTab(open: (String?, Any) -> Unit) {
    val vm = keelViewModel("forwards") { ForwardsViewModel(it) }
    val state by vm.state.collectAsStateWithLifecycle()
    val actions = object : ForwardsActions {
        override fun toggle(id: String, on: Boolean) = vm.toggle(id, on)
        override fun edit(id: String) { open(id, Routes.ForwardWizard(id)) }
        override fun create() { open(null, Routes.ForwardWizard(null)) }
    }
    ForwardsScreen(state, actions)
}

/**
 * Builds the one-line summaries for each Settings row from the container's settings, vault, logs,
 * sync, lock, crash and keymap state. Section opens go through open with a fixed kind.
 */
@Composable
private fun SettingsTab(open: (String, Any) -> Unit) {
    val container = LocalAppContainer.current
    val context = LocalContext.current
    val settings by container.settings.settings.collectAsStateWithLifecycle()
    val vaultSnap by container.vault.snapshot.collectAsStateWithLifecycle()
    val logs by container.logs.logs.collectAsStateWithLifecycle()
    val statuses by container.sync.status.collectAsStateWithLifecycle()

    // Sync summary from the local "personal" vault's record.
    val sync = runCatching { container.vault.vaultRecord("personal")?.meta?.sync }.getOrNull()
    val status = statuses["personal"]
    // Checked in order: no sync, then an error, then a known last sync time, then the sync kind
    // alone. For example, an error with no message gives "Error: last sync failed".
    val syncSummary = if (sync == null || sync is SyncConfig.None) "Off · this vault stays on this phone"
    else if (status?.state == SyncState.ERROR) "Error: ${status.message ?: "last sync failed"}"
    else if (status?.lastSyncAt != null) {
        // Every sync kind other than WebDAV is labelled "Folder". The relative time has its first
        // letter made lower case, so "Yesterday" would read "synced yesterday", and a null time
        // leaves the text empty.
        val kind = if (sync is SyncConfig.WebDav) "WebDAV" else "Folder"
        "$kind · synced ${relativeTime(status.lastSyncAt)?.replaceFirstChar { c -> c.lowercase() } ?: ""}"
    } else if (sync is SyncConfig.WebDav) "WebDAV" else "Folder"

    // With both protectors this gives "Screen lock and master password"; with only the password it
    // gives "Master password"; with neither it is empty.
    val protections = buildList {
        if (container.lock.hasDeviceProtector()) add("Screen lock")
        if (container.lock.hasPasswordProtector()) add("master password")
    }.joinToString(" and ").replaceFirstChar { c -> c.uppercase() }

    val pendingCrash by container.crashes.pending.collectAsStateWithLifecycle()
    // The second value changes on every write, so the Files summary below is keyed on it.
    val filePrefs = rememberFilePrefs()
    // Worked out once per composition lifetime; if the package lookup fails or has no version
    // name, the result is empty.
    val appVersion = remember { runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull() ?: "" }
    val themeMode = settings.themeMode
    val useSystemColors = settings.useSystemColors
    // For example, a font size of 14 ends the summary with "· 14 sp".
    val terminalSummary = "${themeChoiceName(settings.terminal.themeId)} · ${settings.terminal.fontSize} sp"
    // The summary is worked out again only when the key bindings emit a new value.
    val shortcuts = container.keymap.let { keymap ->
        val keys by keymap.keys.collectAsStateWithLifecycle()
        remember(keys) { shortcutsSummary(keys.mapNotNull { (c, a) -> a?.let { c to it } }.toMap(), keymap) }
    }
    // Rebuilt only when the version changes, since the preferences object itself stays the same
    // between writes.
    val files = filePrefs.let { (prefs, version) ->
        remember(version) {
            filesSummary(
                FilePrefs.view(prefs.getString("sftp.view", null)),
                FilePrefs.taps { k -> prefs.getString(k, null) },
            )
        }
    }
    // Zero shared vaults shows the invitation text. One gives "1 shared vault · your Keel ID" and
    // three give "3 shared vaults · your Keel ID".
    val sharedCount = vaultSnap.vaults.count { it.type == VaultType.SHARED }
    val sharedSummary = if (sharedCount == 0) "Your Keel ID · share hosts with a team"
    else "$sharedCount shared ${if (sharedCount == 1) "vault" else "vaults"} · your Keel ID"
    val autoLock = settings.security.autoLockMinutes
    // -1 gives "off", 0 gives "immediately", and 5 gives "after 5 min".
    val autoLockLabel = when (autoLock) {
        -1 -> "off"
        0 -> "immediately"
        else -> "after $autoLock min"
    }
    val securitySummary = "$protections · auto-lock $autoLockLabel"
    // The arguments are positional, so their order must match the SettingsUiState constructor.
    val uiState = SettingsUiState(
        themeMode,
        useSystemColors,
        terminalSummary,
        syncSummary,
        securitySummary,
        vaultSnap.knownHosts.size,
        logs.size,
        appVersion,
        sharedSummary,
        pendingCrash != null,
        files,
        shortcuts,
    )
    val actions = object : SettingsActions {
        // The mode goes through wire before it is stored through copy on the current settings.
        override fun setTheme(t: ThemeMode) = container.settings.update { s -> s.copy(theme = t.wire()) }
        override fun setSystemColors(on: Boolean) = container.settings.update { s -> s.copy(useSystemColors = on) }
        override fun openTerminal() = open("terminal", Routes.TerminalPrefs)
        override fun openFiles() = open("files", Routes.FilesPrefs)
        override fun openShortcuts() = open("shortcuts", Routes.ShortcutsPrefs)
        override fun openSync() = open("sync", Routes.Sync)
        override fun openShared() = open("shared", Routes.SharedVaults)
        override fun openSecurity() = open("security", Routes.Security)
        override fun openImportExport() = open("import", Routes.ImportExport)
        override fun openKnownHosts() = open("known", Routes.KnownHosts)
        override fun openLogs() = open("logs", Routes.Logs)
        override fun openAbout() = open("about", Routes.About)
        override fun lockNow() = container.lock.lockNow()
        // With no stored crash log only a message is shown; otherwise the log is copied through
        // the context and the copy is confirmed.
        override fun copyLastErrorLog() {
            val log = container.crashes.read()
            if (log == null) container.messenger.show("No error log: Keel hasn't closed unexpectedly.")
            else {
                copyCrashReport(context, log)
                container.messenger.show("Error log copied")
            }
        }
    }
    SettingsScreen(uiState, actions)
}
