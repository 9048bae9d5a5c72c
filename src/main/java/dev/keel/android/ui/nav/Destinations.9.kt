/*
 * Builds the navigation destinations that tie screens to view models created from the shared app
 * container. SftpPane makes one view model per session and starts its connection. File actions go
 * to the model, except downloads, which first ask the system save picker for a target Uri; the
 * chosen entries wait in remembered state until the picker returns. The settings routes either
 * build their own view models or, for terminal preferences, write straight to the container's
 * settings.
 */
package dev.keel.android.ui.nav

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import dev.keel.android.di.AppContainer
import dev.keel.android.feature.settings.SecurityScreen
import dev.keel.android.feature.settings.SecurityViewModel
import dev.keel.android.feature.settings.SyncRoute
import dev.keel.android.feature.settings.SyncViewModel
import dev.keel.android.feature.settings.TerminalPrefsScreen
import dev.keel.android.feature.sftp.EntryUi
import dev.keel.android.feature.sftp.SftpViewModel
import dev.keel.android.ui.LocalAppContainer
import dev.keel.core.model.TerminalSettings

@Composable
private fun SftpPane(
    container: AppContainer,
    hostId: String,
    sessionId: String,
    exit: () -> Unit,
) {
    // The key includes the session id, so each session gets its own model within the same owner,
    // and switching sessions never reuses another session's connection.
    val model: SftpViewModel = viewModel(
        key = "sftp-$sessionId",
        factory = viewModelFactory { initializer { SftpViewModel(container, sessionId) } },
    )
    val state by model.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Keyed on the model, so connect runs once per model instance rather than on every
    // recomposition.
    LaunchedEffect(model) { model.connect() }
    // Entry waiting for the user to pick where its download is saved.
    var pendingDownload by remember { mutableStateOf<EntryUi?>(null) }
    // The picker result carries only the Uri, so the entry being saved is kept in pendingDownload
    // until this callback runs.
    val saveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { uri ->
        val entry = pendingDownload
        // Cleared before the check, so a cancelled picker (null uri) drops the entry instead of
        // leaving it for a later result.
        pendingDownload = null
        if (uri != null && entry != null) model.download(context, entry, uri)
    }
    // Entries waiting for a save location for the bundled download.
    var pendingArchive by remember { mutableStateOf<List<EntryUi>?>(null) }
    // Same pattern as saveLauncher, but for a list of entries saved as one zip document.
    val archiveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip"),
    ) { uri ->
        val files = pendingArchive
        // Cleared up front for the same reason as pendingDownload: cancelling must not leave stale
        // files behind.
        pendingArchive = null
        if (uri != null && files != null) model.downloadAll(context, files, uri)
    }
    SftpScreen(
        title = state.title.ifBlank { "SFTP" },
        currentPath = state.currentPath,
        entries = state.entries,
        status = state.status,
        isLoading = state.isLoading,
        onBack = exit,
        onUp = model::up,
        onEntryClick = model::onEntryClick,
        onEntryAction = object : (EntryUi, FileAction) -> Unit {
            // Rename and Delete go straight to the model, while Download stores the entry and
            // opens the picker with the entry's name as the suggested file name.
            override fun invoke(entry: EntryUi, action: FileAction) {
                when (action) {
                    FileAction.Rename -> model.rename(entry)
                    FileAction.Delete -> model.delete(entry)
                    FileAction.Download -> {
                        pendingDownload = entry
                        saveLauncher.launch(entry.name)
                    }
                }
            }
        },
        onUpload = {
            pickFileForUpload(context) { name, bytes ->
                if (name != null && bytes != null) model.upload(name, bytes)
            }
        },
        onUploadFolder = {
            pickFolderForUpload(context) { files -> if (files != null) model.uploadAll(files) }
        },
        onDownloadAll = { files ->
            pendingArchive = files
            archiveLauncher.launch(archiveName(state.currentPath, hostId))
        },
    )
    // The host key dialog shows only while the state holds a prompt, and it draws on top of the
    // file screen.
    state.hostKeyPrompt?.let { prompt ->
        HostKeyDialog(
            host = "${prompt.algo} ${prompt.fingerprint}",
            changed = prompt.changed,
            onAccept = model::acceptHostKey,
            onReject = model::rejectHostKey,
        )
    }
}

@Composable
fun TerminalPrefsRoute(onDone: () -> Unit) {
    val container = LocalAppContainer.current
    val settings by container.settings.settings.collectAsStateWithLifecycle()
    // Remembered per container, so the screen gets the same save lambda across recompositions.
    val save = remember(container) {
        { change: (TerminalSettings) -> TerminalSettings ->
            container.settings.update { it.copy(terminal = change(it.terminal)) }
            // Open sessions pick up the new cursor style right away.
            container.sessions.sessions.value.forEach {
                // After the update, reads the cursor style from the settings flow's current value
                // and applies it to every open session.
                it.applyCursorStyle(container.settings.settings.value.terminal.cursorStyle)
            }
        }
    }
    TerminalPrefsScreen(
        terminal = settings.terminal,
        save = save,
        onBack = onDone,
    )
}

@Composable
fun SecurityRoute(onDone: () -> Unit) {
    val container = LocalAppContainer.current
    // The fixed key gives one SecurityViewModel per owner, so returning to this route reuses its
    // existing state.
    val model: SecurityViewModel = viewModel(
        key = "security",
        factory = viewModelFactory { initializer { SecurityViewModel(container) } },
    )
    val state by model.state.collectAsStateWithLifecycle()
    SecurityScreen(
        state = state,
        onDeviceToggle = model::setDevice,
        onSetPassword = model::setPassword,
        onRemovePassword = model::removePassword,
        onAutoLockChange = model::setAutoLock,
        onBack = onDone,
    )
}

@Composable
fun SyncSettingsRoute(onDone: () -> Unit) {
    val container = LocalAppContainer.current
    val model: SyncViewModel = viewModel(
        key = "sync",
        factory = viewModelFactory { initializer { SyncViewModel(container) } },
    )
    // The model is passed on whole, so this route does not collect state itself.
    SyncRoute(model = model, onDone = onDone)
}
