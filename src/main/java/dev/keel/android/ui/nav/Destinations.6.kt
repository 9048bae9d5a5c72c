/*
 * Wires up a split files view: small handlers update Compose state shared between two SFTP panes,
 * and a chooser lists what a pane can open. The handlers take MutableState holders for the shown
 * key, picked path, reopen stamp, busy flag and compare-direction flag, so each callback reads and
 * writes the same values. The chooser reports each choice as one string through onPick.
 * onPathPicked either opens a path in the live model or records it and bumps the stamp, and
 * cancelCompare stops comparing in both panes.
 */
package dev.keel.android.ui.nav

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.keel.android.di.AppContainer
import dev.keel.android.feature.sftp.SftpViewModel
import dev.keel.android.files.DeviceFiles
import dev.keel.android.files.PickedFolders
import dev.keel.android.ui.components.KeelTopBar
import dev.keel.android.ui.theme.Keel
import dev.keel.core.model.Host
import dev.keel.core.model.Protocol
import dev.keel.core.model.resolveHostSettings

/**
 * Plain accessors over MutableState.value; the path, counter, flag and busy pairs differ only in
 * name or value type.
 */
private fun readPath(s: MutableState<String>) = s.value
private fun writePath(s: MutableState<String>, v: String) { s.value = v }

private fun readCounter(s: MutableState<Int>) = s.value
private fun writeCounter(s: MutableState<Int>, v: Int) { s.value = v }

private fun readFlag(s: MutableState<Boolean>) = s.value
private fun writeFlag(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun readBusy(s: MutableState<Boolean>) = s.value
private fun writeBusy(s: MutableState<Boolean>, v: Boolean) { s.value = v }

// Clears the flag and stops comparing in this pane and, if present, the other one.
private fun cancelCompare(local: SftpViewModel, remote: SftpViewModel?, awaitingDirection: MutableState<Boolean>): Unit? {
    writeFlag(awaitingDirection, false)
    local.stopCompare()
    // The safe call makes the result null when there is no other pane, which is why the return
    // type is Unit?.
    return remote?.stopCompare()
}

// Confirmed: raise the flag; otherwise cancel.
private fun onCompareConfirmed(
    cancelCompare: () -> Unit,
    awaitingDirection: MutableState<Boolean>,
    confirmed: Boolean,
) {
    // Only a true answer sets the flag; a false one leaves all cleanup to the cancelCompare lambda
    // passed in.
    if (confirmed) writeFlag(awaitingDirection, true) else cancelCompare()
}

// Opens the picked path in place when the pane already shows this key;
// otherwise records the key and path and bumps the stamp so it reopens.
private fun onPathPicked(
    model: SftpViewModel?,
    key: String,
    onPicked: () -> Unit,
    path: MutableState<String>,
    compareKey: MutableState<String>,
    compareStamp: MutableState<Int>,
    busy: MutableState<Boolean>,
    picked: String,
) {
    // This branch runs when there is no live model or the stored key differs from key. onPicked
    // runs first, then the picked path and key are stored and the stamp rises, e.g. from 3 to 4,
    // so it changes even when the same path and key are picked again.
    if (model == null || readPath(path) != key) {
        onPicked()
        writePath(compareKey, picked)
        writePath(path, key)
        writeCounter(compareStamp, readCounter(compareStamp) + 1)
    } else {
        // With the same key and a live model, the path opens directly and only busy changes
        // afterwards.
        model.open(picked)
    }
    // Busy is raised on both branches; onFolderOpened is the handler here that lowers it.
    writeBusy(busy, true)
}

// Copies the items chosen in the other pane into this one.
private fun onItemsCopied(local: SftpViewModel, other: SftpViewModel, items: List<LocalEntry>) {
    // clipFor builds the clip from the other pane's model, and this pane's model performs the
    // copy.
    local.copyFromOtherPane(other.clipFor(items))
}

// Confirmed: raise the flag; otherwise cancel.
private fun onCopyConfirmed(
    cancelCompare: () -> Unit,
    awaitingDirection: MutableState<Boolean>,
    confirmed: Boolean,
) {
    // Same rule as onCompareConfirmed: only a true answer raises the flag.
    if (confirmed) writeFlag(awaitingDirection, true) else cancelCompare()
}

// Opens a folder in the other pane only when it shows the same key.
private fun onFolderOpened(
    key: String,
    model: SftpViewModel,
    container: AppContainer,
    path: MutableState<String>,
    busy: MutableState<Boolean>,
    state: State<SftpUiState>,
    opened: String,
) {
    // Only when the key stored in path equals key is the folder opened and busy cleared.
    if (readPath(path) == key) {
        model.open(opened)
        writeBusy(busy, false)
    } else {
        // On a mismatch nothing opens and busy keeps its value; the message names the other pane's
        // host from the current UI state.
        container.messenger.show(
            "The other pane shows ${readSftpState(state).hostLabel}, so this folder " +
                "can't open there.",
        )
    }
}

// Runs without consuming, so the pane's own taps still get through.
private fun Modifier.touchedFirst(onTouch: () -> Unit): Modifier = pointerInput(Unit) {
    // The loop ends only when the pointer-input coroutine is cancelled, such as when the modifier
    // leaves composition.
    awaitPointerEventScope {
        while (true) {
            // The Initial pass delivers events here before children see them, and onTouch runs for
            // every event, including moves and releases, not just presses.
            awaitPointerEvent(PointerEventPass.Initial)
            onTouch()
        }
    }
}

/** Chooses what to open in a files pane: device, picked folders or a file-capable host. */
@Composable
private fun HostFilesChooser(
    container: AppContainer,
    onPick: (String) -> Unit,
) {
    val session by container.vault.snapshot.collectAsStateWithLifecycle()
    // Rebuilt only when the session snapshot changes: each host's settings are resolved with its
    // groups, unknown protocols are dropped, only SSH, MOSH and FTP remain, and the rest are
    // sorted by lowercased label.
    val hosts = remember(session) {
        session.hosts
            .filter {
                val settings = resolveHostSettings(it, session.groups)
                settings.unknownProtocol == null && (
                    settings.protocol == Protocol.SSH ||
                        settings.protocol == Protocol.MOSH ||
                        settings.protocol == Protocol.FTP
                    )
            }
            .sortedBy { it.label.lowercase() }
    }
    Column(Modifier.fillMaxSize().background(Keel.colors.hull)) {
        KeelTopBar(
            title = "Open files",
            subtitle = "In this pane, beside the other",
        )
        val context = LocalContext.current
        // Neither remember has keys, so access and library roots are read once while the chooser
        // stays in composition.
        val fullAccess = remember { DeviceFiles.hasAll(context) }
        val libraryFolders = remember {
            // Any failure while reading roots gives an empty list, so the device row and hosts
            // still show.
            runCatching { PickedFolders(context).roots() }.getOrDefault(emptyList())
        }
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            hostFilesChooserItems(fullAccess, libraryFolders, hosts, onPick)
        }
    }
}

private fun LazyListScope.hostFilesChooserItems(
    fullAccess: Boolean,
    libraryFolders: List<PickedFolders.Root>,
    hosts: List<Host>,
    onPick: (String) -> Unit,
) {
    // Rows come in a fixed order: the device row only with full access, then library folders, then
    // hosts; onPick gets an empty string, the folder URI or the host id.
    if (fullAccess) {
        item {
            FilesPaneRoot(
                icon = FilesPaneRootIcon.DEVICE,
                title = "This device",
                subtitle = "All files",
                onClick = { onPick("") },
            )
        }
    }
    items(
        libraryFolders,
        key = { root -> "library:${root.name}:${root.uri}" },
        contentType = { "files-library-root" },
    ) { root ->
        FilesPaneRoot(
            icon = FilesPaneRootIcon.LIBRARY,
            title = root.name,
            subtitle = "Android library, limited access",
            onClick = { onPick(root.uri.toString()) },
        )
    }
    items(
        hosts,
        key = { host -> host.id },
        contentType = { "files-host-root" },
    ) { host ->
        FilesPaneRoot(
            icon = FilesPaneRootIcon.HOST,
            title = host.label,
            subtitle = host.address?.ifBlank { null } ?: "No address",
            onClick = { onPick(host.id) },
        )
    }
}
