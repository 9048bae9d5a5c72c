/*
 * Shows the terminal sessions that belong to the current window, and wires their tabs, keyboard
 * shortcuts and dialogs together. Tabs from the view model and sessions from the shared session
 * store are both filtered by window owner. The active session is kept in the store for the main
 * window and in local saveable state for any other window. Link, paste and snippet dialogs are
 * driven by small state holders: callbacks set them, and dismiss or confirm clears them. When the
 * window owns no sessions, it calls onAllClosed and draws an empty background instead of the
 * screen.
 */
package dev.keel.android.terminal

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.keel.android.feature.snippets.SnippetPickerSheet
import dev.keel.android.feature.snippets.SnippetRunRequest
import dev.keel.android.feature.snippets.SnippetVariablesDialog
import dev.keel.android.ui.AppCommand
import dev.keel.android.ui.AppKeyHandler
import dev.keel.android.ui.KeelWindows
import dev.keel.android.ui.LocalAppContainer
import dev.keel.android.ui.LocalWindow
import dev.keel.android.ui.components.KeelDialog
import dev.keel.android.ui.components.MonoText
import dev.keel.android.ui.components.QuietButton
import dev.keel.android.ui.nav.Routes
import dev.keel.android.ui.theme.Keel
import dev.keel.android.ui.theme.parseHexColor
import dev.keel.core.model.Protocol

/**
 * A null reason ends the sentence with a plain full stop. A reason such as "timeout" is appended
 * as ": timeout.".
 */
fun homeFolderBecause(reason: String?): String =
    "Showing your home folder, because Keel couldn't tell which folder the terminal is in" +
        (reason?.let { ": $it." } ?: ".")

@Composable
fun TerminalRoute(
    initialSessionId: String?,
    onBack: () -> Unit,
    onAllClosed: () -> Unit,
    onNewSession: () -> Unit,
    onSftp: (Routes.Sftp) -> Unit,
    onEditHost: (String) -> Unit,
) {
    val container = LocalAppContainer.current
    // The factory lambda runs only when no model exists yet for this owner, so tabs, font sizes
    // and search state survive recomposition.
    val model: TerminalViewModel = viewModel { TerminalViewModel(container) }
    val tabs by model.tabs.collectAsStateWithLifecycle()
    val allSessions by container.sessions.sessions.collectAsStateWithLifecycle()
    val win = LocalWindow.current
    // owners maps a session id to the name of the window that claimed it.
    val owns by KeelWindows.owners.collectAsStateWithLifecycle()
    // Sessions without an owner belong to the main window.
    fun mine(id: String) = (owns[id] ?: "main") == win
    // Tabs and sessions are filtered by the same rule, so the tab strip and the session bodies
    // list the same ids.
    val windowTabs = tabs.filter { mine(it.id) }
    val windowSessions = allSessions.filter { mine(it.info.id) }

    val activeFromVM by container.sessions.activeId.collectAsStateWithLifecycle()
    val paneActive = rememberSaveable { mutableStateOf<String?>(null) }
    // Only the main window follows the store's active id. Other windows keep their own choice, so
    // picking a tab there leaves the main window's selection alone.
    val activeId = if (win == "main") activeFromVM else paneActive.value

    fun setActive(id: String) {
        if (win == "main") container.sessions.setActive(id) else paneActive.value = id
    }
    val settingsState = container.settings.settings.collectAsStateWithLifecycle()
    val settings by settingsState
    val fontSizes by model.fontSizes.collectAsStateWithLifecycle()
    val finding by model.finding.collectAsStateWithLifecycle()
    val browse by model.browse.collectAsStateWithLifecycle()

    // A single controller and one set of modifier keys are shared by every tab host and by the
    // extra-keys row, and both outlive recompositions.
    val controller = remember { TerminalController() }
    val keys = remember { ModifierKeys() }

    // A link from the terminal, offered to open or copy.
    val link = remember { mutableStateOf<String?>(null) }
    // A multi-line paste waits here for confirmation when the settings ask for it.
    val pendingPaste = remember { mutableStateOf<String?>(null) }
    val openSnippets = remember { mutableStateOf(false) }
    val runningSnippet = remember { mutableStateOf<SnippetRunRequest?>(null) }

    val ctx = LocalContext.current
    val haptics = LocalHapticFeedback.current

    // This effect restarts whenever browse changes and acts only on a non-null route. It tells the
    // model the route was handled before navigating to it.
    LaunchedEffect(browse) {
        browse?.let {
            model.browsed()
            onSftp(it)
        }
    }

    // Keyed on the id, so the claim runs again only when the window is opened for a different
    // session.
    LaunchedEffect(initialSessionId) {
        initialSessionId?.let {
            // Claim the session this window was opened for, then show it.
            KeelWindows.claim(it, win)
            setActive(it)
        }
    }

    // Ask for the notification permission once.
    val notif = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // Runs once while this screen stays composed. On Android 13 and later, without the grant, the
    // flag is written before the request launches, so a refused prompt is never shown again. Mode
    // 0 is private mode.
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            val prefs = ctx.getSharedPreferences("ui", 0)
            if (!prefs.getBoolean("asked_notifications", false)) {
                prefs.edit { putBoolean("asked_notifications", true) }
                notif.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    // The active session, or the first one if it isn't in this window.
    val session = windowSessions.firstOrNull { it.info.id == activeId } ?: windowSessions.firstOrNull()
    // When no session belongs to this window, there is nothing left to show here.
    if (windowSessions.isEmpty()) {
        // onAllClosed runs from an effect rather than during composition. The early return keeps
        // everything below from composing with no session. Owners are read afresh: the claim above
        // may have run since this composition.
        LaunchedEffect(Unit) { if (allSessions.none { KeelWindows.ownerOf(it.info.id) == win }) onAllClosed() }
        Box(
            Modifier.fillMaxSize().background(Keel.colors.hull),
        )
        return
    }

    // Each session may carry its own colour scheme; it falls back to the global one.
    val scheme = terminalTheme(session?.info?.themeId ?: settings.terminal.themeId, Keel.dark)

    // Empty text only shows a message; a multi-line paste waits for the dialog when the settings
    // ask for confirmation (see handlePaste).
    val handlePaste = PasteHandler(container, controller, settingsState, pendingPaste)

    // Rebuilt on every recomposition, so each action sees the current session list and callbacks.
    val actions = TerminalRouteActions(
        onBack, { id -> id?.let(::setActive) }, ctx, container, onNewSession, model, onEditHost,
        openSnippets, controller, settingsState, pendingPaste, session,
    )

    // Hardware-keyboard shortcuts for this window's tabs.
    AppKeyHandler { command ->
        val idx = windowTabs.indexOfFirst { it.id == session?.info?.id }
        when (command) {
            AppCommand.NextSession, AppCommand.PrevSession -> {
                if (windowTabs.size > 1) {
                    val dir = if (command == AppCommand.NextSession) 1 else -1
                    // Wraps around both ends. With 3 tabs and idx 0, Prev gives (0 - 1 + 3) % 3 =
                    // 2. An idx of -1, meaning the session is not among the tabs, counts as 0.
                    val at = (idx.coerceAtLeast(0) + dir + windowTabs.size) % windowTabs.size
                    actions.select(windowTabs[at].id)
                }
                // The shortcut is consumed even with a single tab, where there is nowhere to move.
                true
            }
            AppCommand.CloseSession -> {
                session?.let { actions.close(it.info.id) }
                true
            }
            AppCommand.OpenFiles -> {
                val t = windowTabs.getOrNull(idx)
                // Files open only for SSH tabs that have a host. Returning false leaves the key
                // unhandled for others.
                if (t?.hostId != null && t.protocol == Protocol.SSH) {
                    actions.openSftp(t.id, t.hostId); true
                } else {
                    false
                }
            }
            AppCommand.Snippets -> {
                actions.openSnippets(); true
            }
            else -> false
        }
    }

    // An unparseable scheme colour gives null, and the theme's terminal background is used
    // instead.
    val parsedBg = parseHexColor(scheme.bg)

    TerminalScreen(
        tabs = windowTabs,
        activeId = session?.info?.id,
        actions = actions,
        terminalBg = parsedBg ?: Keel.colors.terminalBg,
        findingFolder = finding,
        extraKeys = {
            ExtraKeysRow(
                mods = keys,
                onKey = { controller.sendKey(it, keys) },
                onSnippets = { openSnippets.value = true },
                onHideKeyboard = { controller.hideKeyboard() },
            )
        },
        terminal = { tab ->
            // Each tab gets its own view host, keyed by its session id.
            val current = windowSessions.firstOrNull { it.info.id == tab.id }
            val idx = windowSessions.indexOfFirst { it.info.id == current?.info?.id }
            if (current != null) {
                // Keying by session id keeps each session's view state with that session, so
                // switching tabs never hands one session's host to another.
                key(current.info.id) {
                    val theme = terminalTheme(
                        current.info.themeId ?: settings.terminal.themeId,
                        Keel.dark,
                    )
                    // Font size comes from the model's per-session override first, then the
                    // session's own size, then the global setting. A swipe moves by d in the
                    // window's session order, not the tab order. From index 1, a swipe of -1
                    // selects index 0, and any step outside the list is ignored.
                    TerminalViewHost(
                        session = current,
                        controller = controller,
                        mods = keys,
                        theme = theme,
                        fontSizeSp = fontSizes[current.info.id]
                            ?: current.info.fontSize
                            ?: settings.terminal.fontSize,
                        keepScreenOn = settings.terminal.keepScreenOn,
                        onFontSizeChange = { model.setFont(current.info.id, it) },
                        onResize = { c, r -> container.sessions.resize(current.info.id, c, r) },
                        onUrl = { link.value = it },
                        onPasteRequest = handlePaste,
                        onBell = {
                            if (settings.terminal.bell != "none") haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                        },
                        modifier = Modifier.fillMaxSize(),
                        onSwipe = { d ->
                            windowSessions.getOrNull(idx + d)?.let { setActive(it.info.id) }
                        },
                    )
                }
            }
        },
    )

    // The dialog closes before the launch. If no activity can take the view intent, the failure is
    // caught and shown as a message. Copy puts the URL on the clipboard and closes the dialog.
    link.value?.let { url ->
        KeelDialog(
            title = "Open link?",
            onDismiss = { link.value = null },
            confirmLabel = "Open",
            onConfirm = {
                link.value = null
                runCatching {
                    // NEW_TASK lets the view intent start from a plain context, which may not be
                    // an activity.
                    ctx.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }.onFailure { container.messenger.show("No app can open this link.") }
            },
            extraAction = {
                QuietButton("Copy", onClick = {
                    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("Link", url))
                    link.value = null
                })
            },
            content = { MonoText(url, color = Keel.colors.ink) },
        )
    }

    // A multi-line paste is shown before it reaches the terminal, since each line may run as soon as it lands.
    pendingPaste.value?.let { text ->
        val lines = text.lines().size
        // lines() counts a trailing newline as an extra empty line, so "a\nb\n" is titled "Paste 3
        // lines?". The preview shows at most six lines, plus an ellipsis line when there are more.
        KeelDialog(
            title = "Paste $lines lines?",
            onDismiss = { pendingPaste.value = null },
            confirmLabel = "Paste",
            onConfirm = {
                pendingPaste.value = null
                controller.paste(text)
            },
            content = {
                Text("Each line may run as a command as soon as it is pasted.", style = MaterialTheme.typography.bodyMedium)
                MonoText(
                    text.lines().take(6).joinToString("\n") + if (lines > 6) "\n…" else "",
                    color = Keel.colors.ink,
                    maxLines = 8,
                )
            },
        )
    }

    // The target is captured when the picker opens, so the snippet is sent to the session that was
    // showing then, even if the active tab changes before it runs.
    if (openSnippets.value) {
        val snippets = model.snippets()
        val target = remember { session }
        SnippetPickerSheet(
            snippets = snippets,
            onDismiss = { openSnippets.value = false },
            onPick = {
                openSnippets.value = false
                runningSnippet.value = SnippetRunRequest(it, target?.info?.id)
            },
        )
    }

    // A request without a session falls back to the session showing now. autoRun set to null
    // counts as running immediately. sendSnippet's result is shown only when it is a non-null
    // error text.
    runningSnippet.value?.let { req ->
        SnippetVariablesDialog(
            snippet = req.snippet,
            onDismiss = { runningSnippet.value = null },
            onRun = { script ->
                runningSnippet.value = null
                val id = req.sessionId ?: session?.info?.id
                val err = if (id == null) "No session is open, so the snippet wasn't sent."
                else container.sessions.sendSnippet(id, script, autoRun = req.snippet.autoRun != false)
                err?.let { container.messenger.show(it) }
            },
        )
    }
}
