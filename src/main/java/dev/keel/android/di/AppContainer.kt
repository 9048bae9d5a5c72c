/*
 * Builds each of the app's long-lived objects exactly once from a Context, running the property
 * initializers and the init block in the order they are written, so that every object can take
 * earlier ones as constructor arguments. A few pieces are shared by many objects: appScope, vault,
 * prompter, localNetwork and foreground.visible. Reordering the declarations would hand a
 * constructor a value that has not been built yet.
 */
package dev.keel.android.di

import android.content.Context
import android.net.Uri
import dev.keel.android.data.SafSyncFolder
import dev.keel.android.data.SettingsRepository
import dev.keel.android.diagnostics.CrashReports
import dev.keel.android.feature.sftp.FileClipboard
import dev.keel.android.net.LocalNetworkAccess
import dev.keel.android.prompts.UiAuthPrompter
import dev.keel.android.security.LockManager
import dev.keel.android.serial.UsbSerialManager
import dev.keel.android.service.ActiveTransfers
import dev.keel.android.service.ForegroundTracker
import dev.keel.android.service.ServedFolders
import dev.keel.android.service.ServiceController
import dev.keel.android.sessions.SessionLogStore
import dev.keel.android.sessions.SessionManager
import dev.keel.android.ui.AppKeymap
import dev.keel.android.ui.AppKeys
import dev.keel.android.ui.Messenger
import dev.keel.core.forward.ForwardManager
import dev.keel.core.ftp.FtpConnector
import dev.keel.core.ssh.SshConnector
import dev.keel.core.ssh.VaultDirectory
import dev.keel.core.sync.DefaultSyncProviderFactory
import dev.keel.core.sync.LocalDirSyncFolder
import dev.keel.core.sync.SyncEngine
import dev.keel.core.vault.VaultStore
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Hand-wired dependency graph of the app's singletons. */
class AppContainer(context: Context, val crashes: CrashReports) {
    /**
     * Keeping only the application context means that no Activity passed in as context is retained
     * for the life of the container.
     */
    val appContext: Context = context.applicationContext
    /**
     * Because of the SupervisorJob, one failing child coroutine does not cancel the other jobs
     * started in this scope.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val messenger = Messenger()
    val settings = SettingsRepository(File(appContext.filesDir, "settings.json"), appScope)
    val vault = VaultStore(File(appContext.filesDir, "vault"))
    val prompter = UiAuthPrompter()
    val directory = VaultDirectory(vault)
    val foreground = ForegroundTracker()
    /**
     * Reads foreground.visible, so foreground must be declared above this line.
     */
    val localNetwork = LocalNetworkAccess(appContext, foreground.visible)
    val connector = SshConnector(directory, prompter, network = localNetwork).apply {
        // Connector notices are shown through the messenger.
        onNotice = { title, detail -> messenger.show("$title. $detail") }
    }
    // FTP reuses the SSH connector's secrets.
    val ftp = FtpConnector(directory, prompter, connector.secrets, localNetwork)
    /**
     * Forwards are opened through the same connector, so they share its directory, prompter and
     * network access.
     */
    val forwards = ForwardManager(connector, appScope)
    val usb = UsbSerialManager(appContext)
    val logs = SessionLogStore(File(appContext.filesDir, "session-logs"))
    /**
     * Sessions depend on the vault, connector, prompter, usb, settings, logs and localNetwork, so
     * all of them must already exist.
     */
    val sessions = SessionManager(vault, connector, prompter, usb, settings, logs, localNetwork)
    val lock = LockManager(appContext, vault, settings, appScope)
    val keymap = AppKeymap(appContext)
    // Publishes the keymap through the AppKeys holder.
    init {
        // Runs after keymap is set because init blocks run in textual order; moved above keymap's
        // declaration, it would publish a value that is not yet initialized.
        AppKeys.keymap = keymap
    }
    val sync = SyncEngine(
        store = vault,
        providers = DefaultSyncProviderFactory(
            folders = { path ->
                when {
                    // content:// paths are SAF folder grants.
                    path.startsWith("content://") -> SafSyncFolder(
                        appContext,
                        Uri.parse(path),
                    )
                    else -> LocalDirSyncFolder(File(path))
                }
            },
            network = localNetwork,
        ),
        scope = appScope,
    )
    val transfers = ActiveTransfers()
    val fileClipboard = FileClipboard()
    val served = ServedFolders(appContext)
    /**
     * Declared last because it takes sessions, forwards, transfers and served, all of which are
     * built above.
     */
    val service = ServiceController(appContext, sessions, forwards, transfers, appScope, foreground.visible, served)
}
