package dev.keel.android.feature.sftp

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dev.keel.android.di.AppContainer
import dev.keel.android.files.DeviceFiles
import dev.keel.android.files.DragOut
import dev.keel.core.KeelException
import dev.keel.core.serve.FolderServer
import dev.keel.core.sftp.RemoteFiles
import dev.keel.core.sftp.SyncRecord

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SftpViewModel(internal val container: AppContainer, private val hostId: String, private val device: Boolean, internal val _state: MutableStateFlow<SftpUiState>, private val isFtp: Boolean) : ViewModel() {

    private var sftp: RemoteFiles? = null

    /** Star or un-star a path, and say so. */
    fun toggleStar(path: String) {
        val cur = loadStars().toMutableList()
        val starred = if (cur.contains(path)) { cur.remove(path); false } else { cur.add(path); true }
        saveStars(cur)
        container.messenger.show(if (starred) "Starred ${path.trimEnd('/').substringAfterLast('/').ifEmpty { path }}" else "Removed the star")
    }

    /** Copy a line of text to the clipboard; below API 33 also say so. */
    fun copyText(context: Context, text: String, what: String) {
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText(what, text))
        if (Build.VERSION.SDK_INT < 33) container.messenger.show("Copied $what")
    }

    class SyncEnd(val files: RemoteFiles, val path: String, val ftp: Boolean, val where: String)

    fun cut(items: List<EntryUi>) { clipOf(items, cut = true) }
    fun copy(items: List<EntryUi>) { clipOf(items, cut = false) }
    private fun clipOf(items: List<EntryUi>, cut: Boolean) {
        if (items.isEmpty()) return
        container.fileClipboard.set(FileClipboard.Clip(hostId, _state.value.hostLabel,
            items.map { it.path }, items.map { it.name }, cut,
            items.filter { it.kind != EntryKind.Dir }.sumOf { it.size },
            items.count { it.kind == EntryKind.Dir }))
    }
    fun clearClip() = container.fileClipboard.clear()
    fun paste(dir: String = _state.value.path) {
        val c = container.fileClipboard.clip.value ?: return
        pasteClip(c, dir)
    }

    /** Copy a clip from the other pane into this pane's current folder. */
    fun copyFromOtherPane(clip: FileClipboard.Clip) = pasteClip(clip, _state.value.path, false)

    /** Clip data for dragging these entries out of the app; folders are left out. */
    fun dragOut(context: Context, items: List<EntryUi>): ClipData? {
        val sftp = sftp ?: return null
        val files = items.filter { it.fileLike }
        if (files.isEmpty()) return null
        val uris = files.map { DragOut.uri(context, DragOut.Item(sftp, it.path, it.name, it.size)) }
        val types = files.map { FolderServer.typeOf(it.name).substringBefore(';') }.distinct().toTypedArray()
        val data = ClipData(if (files.size == 1) files[0].name else "${files.size} files", types, ClipData.Item(uris[0]))
        for (uri in uris.drop(1)) data.addItem(ClipData.Item(uri))
        return data
    }

    /** A copy (not cut) clip of these entries, without putting it on the clipboard. */
    fun clipFor(items: List<EntryUi>): FileClipboard.Clip = FileClipboard.Clip(
        hostId, _state.value.hostLabel,
        items.map { it.path }, items.map { it.name }, false,
        items.filter { it.kind != EntryKind.Dir }.sumOf { it.size },
        items.count { it.kind == EntryKind.Dir })

    fun drop(clip: FileClipboard.Clip, dir: String?) = pasteClip(clip, dir ?: _state.value.path, false)

    /** Whether pasting this clip here would move its bytes through this phone. */
    private fun throughPhone(clip: FileClipboard.Clip): Boolean = when {
        device && DeviceFiles.isDevice(clip.hostId) -> false
        clip.hostId != hostId -> true
        clip.cut -> false
        else -> exec == null
    }

    fun answerData(yes: Boolean) {
        val p = _state.value.dataAsk ?: return
        _state.update { it.copy(dataAsk = null) }
        if (yes) pasteClip(p.clip, p.dir, p.viaClipboard, true)
    }

    /** Paste a clip into [dir]. Asks first when the bytes would go over a metered
     *  network, moves a same-host cut, checks for name clashes when no choice
     *  was made yet, and otherwise copies. */
    internal fun pasteClip(clip: FileClipboard.Clip, dir: String, viaClipboard: Boolean = true, agreed: Boolean = false, choice: CopyChoice? = null) {
        if (!agreed && throughPhone(clip) && syncRoute(null).metered) {
            _state.update { it.copy(dataAsk = DataAsk(clip, dir, viaClipboard,
                if (device) "down" else if (DeviceFiles.isDevice(clip.hostId)) "" else null)) }
            return
        }
        if (clip.hostId == hostId && clip.cut) {
            moveItems(clip.paths, clip.names, dir, viaClipboard)
            return
        }
        val sftp = sftp ?: return
        val target = dir.trimEnd('/').ifEmpty { "/" }
        if (choice == null && (clip.hostId != hostId ||
                clip.paths.any { it.trimEnd('/').substringBeforeLast('/').ifEmpty { "/" } != target })) {
            viewModelScope.launch {
                val clashes = clip.names.filter { sftp.exists("${dir.trimEnd('/')}/$it") }
                if (clashes.isEmpty()) pasteClip(clip, dir, viaClipboard, true, CopyChoice.KEEP_BOTH)
                else _state.update { it.copy(copyAsk = CopyAsk(clip, dir, viaClipboard, clashes)) }
            }
            return
        }
        val picked = choice ?: CopyChoice.KEEP_BOTH
        if (picked == CopyChoice.CANCEL) return
        val asked = if (picked == CopyChoice.KEEP_BOTH) emptySet() else _state.value.copyAsked
        val verb = if (viaClipboard) "Pasting" else "Copying"
        longOp("$verb ${clip.what}") {
            clip.paths.zip(clip.names).forEach { (from, name) ->
                val err = prep(sftp, dir, name, name in asked)
                    ?: sftp.copy(from, "${dir.trimEnd('/')}/$name") ?: return@forEach
                return@longOp messaged("Could not copy $name.", err)
            }
            messaged("${if (viaClipboard) "Pasted" else "Copied"} ${clip.what}.", null)
        }
    }

    fun answerCopy(choice: CopyChoice) {
        val p = _state.value.copyAsk ?: return
        _state.update { it.copy(copyAsk = null, copyAsked = p.clashes.toSet()) }
        if (choice == CopyChoice.CANCEL) { container.messenger.show("Nothing was copied."); return }
        pasteClip(p.clip, p.dir, p.viaClipboard, true, choice)
    }

    /** Move these paths into [dir] unless they are all already there. */
    internal fun moveItems(paths: List<String>, names: List<String>, dir: String, fromClip: Boolean) {
        val sftp = sftp ?: return
        val target = dir.trimEnd('/').ifEmpty { "/" }
        if (paths.any { it.trimEnd('/').substringBeforeLast('/').ifEmpty { "/" } != target }) {
            viewModelScope.launch {
                val base = dir.trimEnd('/')
                if (names.any { sftp.exists("$base/$it") }) _state.update { it.copy(moveAsk = MoveAsk(paths, names, dir, fromClip)) }
                else keepBoth(paths, names, dir, fromClip)
            }
            return
        }
        container.messenger.show(if (paths.size == 1) "${names[0]} is already in this folder." else "They're already in this folder.")
    }

    fun answerMove(choice: MoveChoice) {
        val p = _state.value.moveAsk ?: return
        _state.update { it.copy(moveAsk = null) }
        when (choice) {
            MoveChoice.CANCEL -> container.messenger.show("Nothing was moved.")
            MoveChoice.KEEP_BOTH -> keepBoth(p.paths, p.names, p.dir, p.fromClip)
            MoveChoice.REPLACE -> longOp(null) {
                val files = sftp!!
                p.paths.zip(p.names).forEach { (from, name) ->
                    val err = prep(files, p.dir, name, true) ?: files.rename(from, "${p.dir.trimEnd('/')}/$name") ?: return@forEach
                    return@longOp messaged("Could not move $name.", err) }
                messaged("Moved ${p.names.size} items.", null)
            }
        }
    }

    /** Move the paths into [dir], giving a free name to any that would clash. */
    internal fun keepBoth(paths: List<String>, names: List<String>, dir: String, fromClip: Boolean) {
        longOp(null) {
            val files = sftp!!
            val base = dir.trimEnd('/')
            paths.zip(names).forEach { (from, name) ->
                var target = "$base/$name"
                var n = 2
                while (files.exists(target)) target = "$base/$name (${n++})"
                val err = files.rename(from, target) ?: return@forEach
                return@longOp messaged("Could not move $name.", err)
            }
            if (fromClip) container.fileClipboard.clear()
            messaged("Moved ${names.size} items.", null)
        }
    }

    fun moveTo(items: List<EntryUi>, typed: String, onError: (String) -> Unit, onOk: () -> Unit) {
        val sftp = sftp ?: return
        viewModelScope.launch {
            val dir = typed.trim().let { if (it.startsWith("/")) it else "${_state.value.path.trimEnd('/')}/$it" }
            if (!sftp.exists(dir)) { onError("That folder doesn't exist."); return@launch }
            onOk()
            moveItems(items.map { it.path }, items.map { it.name }, dir, false)
        }
    }

    /** This pane's identity in sync records. */
    private val where: String
        get() = if (device) "local:${DeviceFiles.installId(container.appContext)}:$hostId" else "host:$hostId"

    private fun recordEnd(where: String, path: String): SyncRecord.End = SyncRecord.End(where, SyncRecord.cleanPath(path))

    fun syncEnd(): SyncEnd? {
        val sftp = sftp ?: return null
        return SyncEnd(sftp, _state.value.path, isFtp, where)
    }

    /** This pane at [path], or else the other pane's end. */
    private fun syncOther(path: String?, other: SyncEnd?): SyncEnd {
        val sftp = sftp ?: throw KeelException("NOT_CONNECTED", "Not connected.")
        if (path != null) return SyncEnd(sftp, path, isFtp, where)
        return other ?: throw KeelException("NO_PANE", "The other pane isn't connected.")
    }

    /** How a sync with this pane would run, and whether the network is metered
     *  (taken as metered when it can't be told). */
    fun syncRoute(path: String?, otherIsPhone: Boolean = false): SyncRoute {
        val metered = container.appContext.getSystemService(ConnectivityManager::class.java)?.isActiveNetworkMetered ?: true
        val phoneSide = device && (path != null || otherIsPhone)
        val viaPhone = !phoneSide && (device || path == null && otherIsPhone)
        return SyncRoute(!(phoneSide || path != null && exec != null), metered, viaPhone, phoneSide)
    }

    fun isPhone(): Boolean = device

}
