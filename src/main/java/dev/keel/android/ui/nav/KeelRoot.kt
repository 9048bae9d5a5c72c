/*
 * Composes the app for one window, providing the container and window key to everything below and
 * applying the theme chosen in settings. The vault status picks what fills the screen: setup until
 * the vault is initialized, unlock while it is locked, otherwise the navigation graph in MainNav.
 * The prompt queue, the local-network permission host, any pending crash report and the snackbar
 * are layered over that content in one Box. MainNav routes the window's start target once, reacts
 * to open-sessions signals and hardware-key commands, and gives each pushed screen a back action
 * built by leaveTo.
 */
package dev.keel.android.ui.nav

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import dev.keel.android.data.themeMode
import dev.keel.android.di.AppContainer
import dev.keel.android.diagnostics.CrashReportDialog
import dev.keel.android.diagnostics.copyCrashReport
import dev.keel.android.diagnostics.shareCrashReport
import dev.keel.android.feature.lock.LockViewModel
import dev.keel.android.sessions.OpenTarget
import dev.keel.android.feature.lock.SetupScreen
import dev.keel.android.feature.lock.UnlockScreen
import dev.keel.android.feature.settings.FilesPrefsRoute
import dev.keel.android.feature.settings.ShortcutsPrefsRoute
import dev.keel.android.net.LocalNetworkPermissionHost
import dev.keel.android.prompts.PromptHost
import dev.keel.android.terminal.TerminalRoute
import dev.keel.android.ui.AppCommand
import dev.keel.android.ui.AppKeyHandler
import dev.keel.android.ui.AppKeys
import dev.keel.android.ui.KeelWindows
import dev.keel.android.ui.LocalAppContainer
import dev.keel.android.ui.LocalWindow
import dev.keel.android.ui.WindowStart
import dev.keel.android.ui.theme.KeelTheme
import kotlinx.coroutines.flow.Flow

/**
 * Transition length in milliseconds for tween. Default exits use half of it (90 ms), and terminal
 * screens only fade in over the full 180 ms.
 */
private const val ANIM = 180

/** The app UI, composed per window with its own [window] key and optional
 *  start target. */
@Composable
fun KeelRoot(
    container: AppContainer,
    openSessions: Flow<Unit>,
    window: String = "main",
    start: WindowStart? = null,
) {
    // Collected as state, so a change to the theme mode or the system-colors flag recomposes
    // KeelTheme.
    val settings by container.settings.settings.collectAsStateWithLifecycle()
    // Whether [start] has been routed to yet.
    var startDone by remember { mutableStateOf(start == null) }
    // MainNav reads the container and window key through these locals rather than through
    // parameters.
    CompositionLocalProvider(
        LocalAppContainer provides container,
        LocalWindow provides window,
    ) {
        KeelTheme(mode = settings.themeMode, useSystemColors = settings.useSystemColors) {
            val vaultStatus by container.vault.status.collectAsStateWithLifecycle()
            val queue by container.prompter.queue.collectAsStateWithLifecycle()
            val snackbarState = remember { SnackbarHostState() }

            // Created above the lock gate, so each time MainNav re-enters after an unlock it gets
            // this same controller; a new vault (first run, or after starting over) gets a new one,
            // so the old vault's screens don't come back over it.
            val controller = key(vaultStatus.initialized) { rememberNavController() }

            // One-shot messages → host snackbar, each with its action label and callback.
            LaunchedEffect(Unit) {
                // Runs for as long as KeelRoot is composed. showSnackbar suspends until the
                // snackbar goes away, so messages are handled one at a time.
                collectMessages(container, snackbarState)
            }

            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // Gate: setup until initialized, unlock while locked.
                if (!vaultStatus.initialized) {
                    // The setup and unlock branches sit under different keys, and their view
                    // models under different keys, so nothing remembered in one branch is reused
                    // by the other.
                    key("setup") {
                        val lockViewModel: LockViewModel = viewModel(
                            key = "lock-setup",
                            factory = viewModelFactory {
                                initializer { LockViewModel(container) }
                            },
                        )
                        val state by lockViewModel.state.collectAsStateWithLifecycle()
                        SetupScreen(
                            state = state,
                            onCreate = lockViewModel::setup,
                        )
                    }
                } else if (vaultStatus.locked) {
                    key("unlock") {
                        val lockViewModel: LockViewModel = viewModel(
                            key = "lock-unlock-${vaultStatus.protectors.joinToString()}",
                            factory = viewModelFactory {
                                initializer { LockViewModel(container) }
                            },
                        )
                        val state by lockViewModel.state.collectAsStateWithLifecycle()
                        UnlockScreen(
                            state = state,
                            onPassword = lockViewModel::unlockPassword,
                            onDevice = lockViewModel::unlockDevice,
                            onStartOver = lockViewModel::startOver,
                        )
                    }
                } else {
                    // Once startDone is true, start is null, so the start target is never routed a
                    // second time.
                    MainNav(
                        controller = controller,
                        openSessions = openSessions,
                        start = if (!startDone) start else null,
                        onStarted = { startDone = true },
                    )
                }

                // Ask-prompts overlay the app once unlocked.
                if (vaultStatus.initialized && !vaultStatus.locked) {
                    // Composed only when the vault is both initialized and unlocked. The queue is
                    // still collected above, but its prompts are not shown while the setup or
                    // unlock screen is up.
                    PromptHost(queue)
                }

                // Composed whatever the vault state, so it is active on the setup and unlock
                // screens as well.
                LocalNetworkPermissionHost(container.localNetwork)

                // Pending crash report, if any.
                val pending by container.crashes.pending.collectAsStateWithLifecycle()
                // Captured during composition so the copy and share callbacks of the dialog can
                // use it later.
                val ctx = LocalContext.current
                // The dialog shows while a report is pending. Copying also posts a message, which
                // reaches the snackbar through the collector above.
                pending?.let { report ->
                    CrashReportDialog(
                        report = report,
                        onCopy = {
                            copyCrashReport(ctx, report)
                            container.messenger.show("Error report copied")
                        },
                        onShare = { shareCrashReport(ctx, report) },
                        onDismiss = { container.crashes.dismiss() },
                    )
                }

                // As the last child of the Box it draws above the screens and the prompt overlay.
                // The union takes the larger of the IME and nav-bar insets on each edge, and the
                // extra 72 dp of bottom padding is added on top of that.
                SnackbarHost(
                    hostState = snackbarState,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        // Pin above the IME and the nav bar.
                        .windowInsetsPadding(WindowInsets.ime.union(WindowInsets.navigationBars))
                        .padding(bottom = 72.dp),
                )
            }
        }
    }
}

/**
 * Hosts the navigation graph for one unlocked window and wires the start target, the open-sessions
 * signal and hardware-key commands into it.
 */
@Composable
private fun MainNav(
    controller: NavHostController,
    openSessions: Flow<Unit>,
    start: WindowStart? = null,
    onStarted: () -> Unit = {},
) {
    // Remembered per controller. `to` pushes a route. `openSessions` pops back to Main without
    // removing Main, then pushes the terminal (at the given session, if any). For example, the
    // stack Main, Sftp, Terminal(x) becomes Main, Terminal(y) for "y", and Main, Terminal() for null.
    val container = LocalAppContainer.current
    val navigator = remember(controller) {
        object : MainNavigator {
            override fun to(route: Any) {
                controller.navigate(route)
            }

            override fun openSessions(sessionId: String?) {
                controller.popBackStack(Routes.Main, inclusive = false)
                controller.navigate(Routes.Terminal(sessionId = sessionId))
            }

            override fun openConnect(hostId: String) {
                runCatching { container.sessions.open(OpenTarget.Saved(hostId)).info.id }
                    .onSuccess { openSessions(it) }
                    .onFailure { container.messenger.show(it.message ?: "Could not open the session.") }
            }

            override fun openAbout() = to(Routes.About)
        }
    }
    val window = LocalWindow.current
    val sessions = container.sessions.sessions
    // Only this window's live sessions.
    val mine = { sessions.value.filter { KeelWindows.ownerOf(it.info.id) == window } }

    // Restarts if a different flow is passed. A signal is ignored when this window owns no
    // sessions; otherwise the stack is popped back to Main.
    LaunchedEffect(openSessions) {
        openSessions.collect {
            if (mine().isNotEmpty()) navigator.openSessions(null)
        }
    }

    // Route to the window's start target once.
    LaunchedEffect(start) {
        when (start) {
            is WindowStart.Session -> navigator.openSessions(start.id)
            is WindowStart.Files -> navigator.to(Routes.Sftp(start.hostId, start.path))
            null -> Unit
        }
        if (start != null) onStarted()
    }

    // Hardware-keyboard commands. Session cycling opens the sessions strip.
    val lock = container.lock
    val ctx = LocalContext.current
    // Returns true when the command is consumed here and false otherwise. The branches are checked
    // in order and the first match wins, so a command that carries a tab never reaches the
    // session-cycling branch.
    val onCommand: (AppCommand) -> Boolean = { cmd ->
        val tab = cmd.tab
        when {
            cmd == AppCommand.Lock -> {
                lock.lockNow()
                true
            }
            cmd == AppCommand.NewWindow -> {
                KeelWindows.open(ctx)
                true
            }
            // Even when skipped because a terminal is leaving, the command still returns true, so
            // the key counts as handled.
            tab != null -> {
                // Skip while a terminal in this window is leaving.
                if (!AppKeys.leaving(window)) {
                    controller.popBackStack(Routes.Main, inclusive = false)
                    // The requested tab is published paired with this window key, after the stack
                    // has been popped back to Main. QuickConnect also sets the focus request for
                    // this window.
                    AppKeys.pendingTab.value = window to tab
                    if (cmd == AppCommand.QuickConnect) {
                        AppKeys.focusQuickConnect.value = window
                    }
                }
                true
            }
            cmd == AppCommand.NextSession || cmd == AppCommand.PrevSession -> {
                // With no sessions in this window the command returns false and stays unhandled.
                if (mine().isNotEmpty()) {
                    navigator.openSessions(null)
                    true
                } else {
                    false
                }
            }
            else -> false
        }
    }
    AppKeyHandler(handler = onCommand)

    // A push slides the new screen in from an eighth of the width (135 px on a 1080 px wide host)
    // while fading. The old screen fades out over 90 ms. Pops reverse this: the revealed screen
    // only fades in, and the leaving one slides out by an eighth.
    NavHost(
        navController = controller,
        startDestination = Routes.Main,
        enterTransition = {
            slideInHorizontally(tween(ANIM)) { it / 8 } + fadeIn(tween(ANIM))
        },
        exitTransition = { fadeOut(tween(ANIM / 2)) },
        popEnterTransition = { fadeIn(tween(ANIM)) },
        popExitTransition = {
            slideOutHorizontally(tween(ANIM)) { it / 8 } + fadeOut(tween(ANIM))
        },
    ) {
        composable<Routes.Main> {
            MainTabs(navigator)
        }
        composable<Routes.HostEditor> { entry ->
            val args = entry.toRoute<Routes.HostEditor>()
            HostEditorRoute(
                hostId = args.hostId,
                groupId = args.groupId,
                duplicateOf = args.duplicateOf,
                onDone = controller.leaveTo(entry),
            )
        }
        composable<Routes.GroupEditor> { entry ->
            val args = entry.toRoute<Routes.GroupEditor>()
            GroupEditorRoute(
                groupId = args.groupId,
                parentId = args.parentId,
                onDone = controller.leaveTo(entry),
            )
        }
        // These overrides replace the host defaults for this destination only.
        composable<Routes.Terminal>(
            // Terminal screens only fade in on enter; no other transitions.
            enterTransition = { fadeIn(tween(ANIM)) },
            exitTransition = { ExitTransition.None },
            popEnterTransition = { EnterTransition.None },
            popExitTransition = { ExitTransition.None },
        ) { entry ->
            val args = entry.toRoute<Routes.Terminal>()
            TerminalRoute(
                initialSessionId = args.sessionId,
                onNewSession = controller.leaveTo(entry),
                onBack = controller.leaveTo(entry),
                // Back to the main tabs, if this entry is still on top.
                onAllClosed = {
                    if (controller.currentBackStackEntry?.id == entry.id) {
                        controller.popBackStack(Routes.Main, inclusive = false)
                    }
                },
                onSftp = { navigator.to(it) },
                onEditHost = { navigator.to(Routes.HostEditor(hostId = it)) },
            )
        }
        // Opening a session from here goes through navigator.openSessions, which drops this file
        // screen from the stack before pushing the terminal.
        composable<Routes.Sftp> { entry ->
            val args = entry.toRoute<Routes.Sftp>()
            SftpRoute(
                hostId = args.hostId,
                onDone = controller.leaveTo(entry),
                path = args.path,
                sessionId = args.sessionId,
                onTerminal = { id -> navigator.openSessions(id) },
            )
        }
        composable<Routes.KeyDetail> { entry ->
            KeyDetailRoute(
                keyId = entry.toRoute<Routes.KeyDetail>().keyId,
                onDone = controller.leaveTo(entry),
            )
        }
        composable<Routes.IdentityEditor> { entry ->
            IdentityEditorRoute(
                identityId = entry.toRoute<Routes.IdentityEditor>().identityId,
                onDone = controller.leaveTo(entry),
            )
        }
        composable<Routes.SnippetEditor> { entry ->
            SnippetEditorRoute(
                snippetId = entry.toRoute<Routes.SnippetEditor>().snippetId,
                onDone = controller.leaveTo(entry),
            )
        }
        composable<Routes.ForwardWizard> { entry ->
            ForwardWizardRoute(
                forwardId = entry.toRoute<Routes.ForwardWizard>().forwardId,
                onDone = controller.leaveTo(entry),
            )
        }
        composable<Routes.KnownHosts> { entry ->
            KnownHostsRoute(
                onDone = controller.leaveTo(entry),
            )
        }
        // Opening a log pushes a LogViewer above the list, and its back action returns to the
        // list.
        composable<Routes.Logs> { entry ->
            LogsRoute(
                onOpen = { navigator.to(Routes.LogViewer(it)) },
                onDone = controller.leaveTo(entry),
            )
        }
        composable<Routes.LogViewer> { entry ->
            LogRoute(
                id = entry.toRoute<Routes.LogViewer>().logId,
                onDone = controller.leaveTo(entry),
            )
        }
        composable<Routes.Sync> { entry ->
            SyncSettingsRoute(onDone = controller.leaveTo(entry))
        }
        composable<Routes.SharedVaults> { entry ->
            SharedVaultsSettingsRoute(onDone = controller.leaveTo(entry))
        }
        composable<Routes.Security> { entry ->
            SecurityRoute(onDone = controller.leaveTo(entry))
        }
        composable<Routes.TerminalPrefs> { entry ->
            TerminalPrefsRoute(onDone = controller.leaveTo(entry))
        }
        composable<Routes.FilesPrefs> { entry ->
            FilesPrefsRoute(onDone = controller.leaveTo(entry))
        }
        composable<Routes.ShortcutsPrefs> { entry ->
            ShortcutsPrefsRoute(onDone = controller.leaveTo(entry))
        }
        composable<Routes.ImportExport> { entry ->
            ImportExportSettingsRoute(onDone = controller.leaveTo(entry))
        }
        // Each destination builds its own back lambda through leaveTo bound to its entry. Every
        // screen in this graph leaves the same way.
        composable<Routes.About> { entry ->
            AboutRoute(onDone = controller.leaveTo(entry))
        }
    }
}

/**
 * Back handler for a pushed screen: pops only if [entry] is still the live
 * entry.
 */
private fun NavHostController.leaveTo(entry: NavBackStackEntry): () -> Unit = {
    if (currentBackStackEntry?.id == entry.id) popBackStack()
}
