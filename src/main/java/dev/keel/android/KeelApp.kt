/*
 * Sets up the app process at launch: crash capture, a security provider, the shared AppContainer,
 * the terminal palette and the background services, in that order. The container must exist before
 * anything reads `container`. Coroutines in the container's app scope then watch the vault: one
 * auto-starts forwards on each unlock, one prunes forwards after any change, one declines pending
 * prompts on lock.
 */
package dev.keel.android

import android.app.Application
import android.content.res.Configuration
import android.os.Build
import com.termux.terminal.TerminalColors
import dev.keel.android.di.AppContainer
import dev.keel.android.diagnostics.CrashReports
import dev.keel.android.service.KeelSessionService
import dev.keel.android.terminal.terminalTheme
import dev.keel.core.KeelCore
import java.io.File
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class KeelApp : Application() {
    /**
     * Assigned only in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Crash capture installed first so even container construction is covered.
        val crashReports = CrashReports(File(filesDir, "last-crash.txt"), appVersion())
        crashReports.install()
        KeelCore.installSecurityProvider()
        container = AppContainer(this, crashReports)
        registerActivityLifecycleCallbacks(container.foreground)
        KeelSessionService.ensureChannel(this)
        val systemDark =
            resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        val t = container.settings.settings.value
        // An explicit "dark" or "light" setting wins; any other value follows the system, so night
        // mode on gives dark.
        val dark =
            when (t.theme) {
                "dark" -> true
                "light" -> false
                else -> systemDark
            }
        val scheme = terminalTheme(container.settings.settings.value.terminal.themeId, dark)
        val p = scheme.termuxPalette()
        val d = TerminalColors.COLOR_SCHEME.mDefaultColors
        // Overwrites Termux's shared default color array in place, copying only as many entries as
        // both arrays hold: a 20-entry palette into a 259-entry array fills indices 0 to 19.
        System.arraycopy(p, 0, d, 0, minOf(p.size, d.size))
        container.lock.startAutoLock()
        container.service.start()
        container.sync.start()

        startAutoForwards()
        // On every vault change, prune forwards whose entries were deleted; failures are ignored.
        container.appScope.launch {
            container.vault.changes.collect { runCatching { container.forwards.pruneDeleted() } }
        }
        // Questions a connection is waiting on are declined when the vault locks (fail closed).
        container.appScope.launch {
            container.vault.lockEvents.collect { unlocked -> if (!unlocked) container.prompter.cancelAll() }
        }
    }

    /** `versionName (longVersionCode)` for crash-report headers. */
    private fun appVersion(): String =
        try {
            val pi = packageManager.getPackageInfo(packageName, 0)
            // longVersionCode exists only from API 28; older devices fall back to the deprecated
            // int code.
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pi.longVersionCode
            } else {
                @Suppress("DEPRECATION") pi.versionCode.toLong()
            }
            "${pi.versionName} ($code)"
        } catch (_: Exception) {
            "unknown version"
        }

    /**
     * Start every forward marked `autoStart` when the vault transitions to unlocked, and
     * nothing while it is locked. `distinctUntilChanged` dedups repeated status emissions.
     */
    private fun startAutoForwards() {
        val c = container
        c.appScope.launch {
            c.vault.status
                .map { it.initialized && !it.locked }
                .distinctUntilChanged()
                .collect { unlockedNow ->
                    if (!unlockedNow) return@collect
                    // A failing forwards() call yields no ids, and a null autoStart counts as
                    // false.
                    val ids =
                        runCatching { c.vault.forwards() }
                            .getOrElse { emptyList() }
                            .filter { it.autoStart == true }
                            .map { it.id }
                    for (id in ids) {
                        // Each forward starts in its own child coroutine, so one slow or failing
                        // start neither blocks nor cancels the others.
                        launch {
                            runCatching { c.forwards.start(id, interactive = false, askTrust = false) }
                        }
                    }
                }
        }
    }
}
