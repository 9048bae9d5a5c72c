/*
 * The file browser's view model, for a saved host (SFTP or FTP) or for the device, publishing one
 * SftpUiState through a StateFlow. Construction looks up the host, builds the initial state,
 * starts collecting the file clipboard (and served files for the device), calls connect, then
 * loads the display settings. It browses (history, stars, sort, compare), transfers and manages
 * files, syncs folders and keeps an undo stack. Also the helpers that turn a remote name into a
 * local file under a directory, and that build a chmod value from requested bits plus an entry's
 * existing state.
 */
package dev.keel.android.feature.sftp

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.keel.android.di.AppContainer
import dev.keel.android.files.DeviceFiles
import dev.keel.android.files.DragOut
import dev.keel.android.prompts.PromptContext
import dev.keel.android.sessions.OpenTarget
import dev.keel.core.KeelException
import dev.keel.core.model.Host
import dev.keel.core.model.Protocol
import dev.keel.core.model.resolveHostSettings
import dev.keel.core.serve.FolderServer
import dev.keel.core.sftp.Archives
import dev.keel.core.sftp.ConflictPolicy
import dev.keel.core.sftp.BatchRename
import dev.keel.core.sftp.FileEntry
import dev.keel.core.sftp.FileType
import dev.keel.core.sftp.FolderSync
import dev.keel.core.sftp.Preview
import dev.keel.core.sftp.RemoteFiles
import dev.keel.core.sftp.RenamePresets
import dev.keel.core.sftp.Search
import dev.keel.core.sftp.SyncRecord
import dev.keel.core.sftp.TextFiles
import dev.keel.core.sftp.Transfer
import dev.keel.core.sftp.TransferProgress
import dev.keel.core.sftp.TransferSink
import dev.keel.core.sftp.TransferSource
import dev.keel.core.sftp.TransferState
import dev.keel.core.ssh.ConnectOptions
import dev.keel.core.ssh.ConnectTarget
import dev.keel.core.ssh.ExecResult
import dev.keel.core.ssh.SshConnection
import dev.keel.core.vault.SyncRecords
import java.io.File
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SftpViewModel(
    internal val c: AppContainer,
    val hostId: String,
    private val startPath: String? = null,
    private val sessionId: String? = null,
) : ViewModel() {
    /**
     * Looked up once from the vault snapshot; null when no saved host has this id, so later vault
     * edits are not seen here.
     */
    private val host: Host? = c.vault.snapshot.value.hosts.find { it.id == hostId }
    private val device = DeviceFiles.isDevice(hostId)
    private val prefs = c.appContext.getSharedPreferences("ui", Context.MODE_PRIVATE)

    /** The app's container, as the older parts of this class call it. */
    internal val container: AppContainer get() = c

    internal val _state = MutableStateFlow(
        SftpUiState(
            hostLabel = if (device) DeviceFiles.label(hostId) else host?.label ?: "Files",
            showHidden = c.settings.settings.value.sftp.showHidden,
            sort = loadSort(),
        ),
    )
    val state: StateFlow<SftpUiState> = _state.asStateFlow()
    private var conn: SshConnection? = null
    private var sftp: RemoteFiles? = null
    private var listJob: Job? = null
    private var working: Job? = null
    /** The remote process the stop button kills, if there is one. */
    @Volatile
    internal var cpPid: String? = null
    @Volatile
    internal var stopped = false
    private var picturesAsked = false
    private var ownsConn = true
    private var raw: List<FileEntry> = emptyList()
    private val transfers = HashMap<String, Transfer>()
    /**
     * Paths left behind, most recent last; back pops from the end.
     */
    private val history = ArrayList<String>()

    /**
     * Paths that forward can return to; open clears it whenever it moves somewhere new.
     */
    private val ahead = ArrayList<String>()

    /**
     * False when the host is missing or its protocol is unknown, so only a resolved FTP protocol
     * counts.
     */
    private val isFtp = host?.let {
        val r = resolveHostSettings(it, c.vault.snapshot.value.groups); r.unknownProtocol == null && r.protocol == Protocol.FTP
    } ?: false

    /**
     * True only for a resolved SSH or MOSH protocol.
     */
    private val canTerminal = host?.let {
        val r = resolveHostSettings(it, c.vault.snapshot.value.groups)
        r.unknownProtocol == null &&
            (r.protocol == Protocol.SSH || r.protocol == Protocol.MOSH)
    } ?: false

    /**
     * Newest operation is at the end; remember caps it at UNDO_DEPTH.
     */
    private val undo = ArrayDeque<UndoOp>()

    /** Preference key holding this host's starred paths. */
    private val starKey = "sftp_stars:$hostId"

    /** Treats the network as metered when it can't be determined. */
    private fun metered(): Boolean = try {
        (c.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.isActiveNetworkMetered ?: true
    } catch (_: Throwable) { true }

    private fun loadFilePrefs() {
        val pic = FilePrefs.pictures(prefs.getString("sftp.gridPictures", null))
        // Only remote hosts are blocked, and only under the NotOnMobileData choice on a metered
        // network, which includes one whose state can't be read.
        val blocked = !device && pic == GridPictures.NotOnMobileData && metered()
        // picturesAsked is passed on every reload, so a user's request to load pictures outlasts
        // later settings changes.
        val shown = picturesShown(pic, device, blocked, picturesAsked)
        _state.update {
            it.copy(
                view = FilePrefs.view(prefs.getString("sftp.view", null)),
                gridScale = nearestScale(prefs.getFloat("sftp.gridScale", 1f)),
                folderTree = prefs.getBoolean("sftp.folderTree", false),
                taps = FilePrefs.taps { prefs.getString(it, null) },
                pictures = shown,
                picturesHeldBack = !shown && blocked,
                onPhone = device,
                picturesAtOnce = if (isFtp) 1 else 3,
            )
        }
    }

    // Reloads the file view settings when one of their keys changes.
    private val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "sftp.view" || key == "sftp.gridPictures" || FilePrefs.isTapKey(key)) loadFilePrefs()
    }

    init {
        _state.update { it.copy(starred = loadStars(), canTerminal = canTerminal, canServe = device) }
        viewModelScope.launch {
            c.fileClipboard.clip.collect { clip -> _state.update { it.copy(clip = clip) } }
        }
        if (device) {
            viewModelScope.launch {
                c.served.list.collect(ServedFoldersCollector(this@SftpViewModel))
            }
        }
        connect()
        loadFilePrefs()
        // Registered after the first load; the field keeps the listener reachable, since
        // SharedPreferences holds listeners weakly.
        prefs.registerOnSharedPreferenceChangeListener(prefsListener)
    }

    fun setFolderTree(on: Boolean) { prefs.edit().putBoolean("sftp.folderTree", on).apply(); loadFilePrefs() }

    fun zoom(dir: Int) {
        // A null step means there is no further zoom in that direction, and nothing is written.
        val (v, s) = zoomStep(_state.value.view, _state.value.gridScale, dir) ?: return
        // View and scale go in one edit, so a step that changes the view mode also stores its
        // matching scale.
        prefs.edit().putString("sftp.view", v.name).putFloat("sftp.gridScale", s).apply()
        loadFilePrefs()
    }
    fun setView(v: FileView) { prefs.edit().putString("sftp.view", v.name).apply(); loadFilePrefs() }
    fun setTap(g: FileGroup, a: TapAction) { prefs.edit().putString(FilePrefs.tapKey(g), a.name).apply(); loadFilePrefs() }

    fun loadPictures() {
        picturesAsked = true
        loadFilePrefs()
    }

    /**
     * Bytes for an image tile, or null when there is no file connection.
     */
    suspend fun thumbnail(e: EntryUi): ByteArray? {
        // sftp stays null until a connection has been set up, so tiles requested before then get
        // no bytes.
        val s = sftp ?: return null
        return Preview.picture(s, e.path, e.name, e.size)
    }

    private companion object {
        const val PREF_FOLDERS_FIRST = "sftp_folders_first"
        const val PREF_RENAME_PRESETS = "sftp_rename_presets"
        const val PREF_SORT_DESC = "sftp_sort_descending"
        const val PREF_SORT_KEY = "sftp_sort_key"
        const val UNDO_DEPTH = 20
    }

    /**
     * Label and entries of the second folder being diffed against. When this is null, publish sets
     * the compare summary to null.
     */
    private var compareOther: Pair<String, List<EntryUi>>? = null

    /** True while [compareOther] comes from the other pane (setOtherPane). */
    private var comparingPane = false

    fun connect() {
        _state.update { it.copy(connecting = true, error = null, errorCode = null) }
        // Close the link from a previous attempt before opening a new one.
        runCatching { sftp?.close() }
        if (ownsConn) runCatching { conn?.close() }
        sftp = null
        conn = null
        val qualifier = host?.label ?: "Files"
        viewModelScope.launch(PromptContext(qualifier)) {
            try {
                val client = when {
                    device -> DeviceFiles.open(container.appContext, hostId)
                    isFtp -> container.ftp.open(ConnectTarget.Saved(hostId), ConnectOptions())
                    else -> {
                        // Reuse the session's SSH connection when there is one.
                        val shared = sessionId?.let { container.sessions.sshConnection(it) }
                        val c = shared ?: container.connector.connect(ConnectTarget.Saved(hostId), ConnectOptions())
                        conn = c
                        ownsConn = shared == null
                        c.openSftp()
                    }
                }
                sftp = client
                // If home() fails or returns null, listing starts from the root instead.
                val home = runCatching { client.home() }.getOrNull() ?: "/"
                _state.update { it.copy(connectionLabel = if (isFtp) client.description else null, encrypted = client.encrypted, connecting = false, home = home) }
                when {
                    // A non-empty path means an earlier connect already browsed somewhere, so a
                    // reconnect returns there rather than to startPath or home.
                    _state.value.path.isNotEmpty() -> show(_state.value.path)
                    startPath != null && startPath != home -> show(startPath, home)
                    else -> show(home)
                }
            } catch (e: Exception) {
                // Any failure, including one from the client factories, ends the connecting state.
                // errorCode is set only when the failure is a KeelException.
                _state.update {
                    it.copy(
                        connecting = false,
                        error = e.message ?: "Couldn't open files on this host.",
                        errorCode = (e as? KeelException)?.code,
                    )
                }
            }
        }
    }

    internal fun map(e: FileEntry): EntryUi = EntryUi(
        e.name, e.path,
        when (e.type) {
            FileType.DIR -> EntryKind.Dir
            FileType.FILE -> EntryKind.File
            FileType.SYMLINK -> EntryKind.Link
            else -> EntryKind.Other
        },
        e.size, e.mtime, e.mode,
        e.linkTarget,
        linkToDir = e.type == FileType.SYMLINK && e.targetType == FileType.DIR,
        linkToFile = e.type == FileType.SYMLINK && e.targetType == FileType.FILE,
        uid = e.owner, gid = e.group, owner = e.ownerName, group = e.groupName,
        modeKnown = e.modeKnown,
    )

    private fun publish() {
        val s = _state.value
        // Dot-files are dropped unless showHidden is on. The same filter is applied to the
        // comparison side, so hidden names never appear as present only in the other folder.
        val visible = raw.filter { s.showHidden || !it.name.startsWith(".") }
        var own = sortEntries(visible.map(::map), s.sort)
        val compare = compareOther
        val compareUi = if (compare != null) {
            val other = compare.second.filter { s.showHidden || !it.name.startsWith(".") }
            val states = compareFolders(own, other, if (isFtp) 60_000L else TIME_TOLERANCE_MS)
            val marked = own.map { it.copy(mark = states[it.name]) }
            own = marked
            val ownNames = marked.mapTo(HashSet()) { it.name }
            // Names found only in the other folder, sorted; for example, own [a, b] and other [b,
            // c] give [c].
            val only = other.map { it.name }.filter { it !in ownNames }.sorted()
            CompareUi(compare.first, compareSummary(states), only)
        } else null
        _state.update { it.copy(entries = own, compare = compareUi) }
    }

    // Stage a second folder to diff the current one against. Does not move the
    // path, and the summary carries the label of the folder the marks are
    // measured against.
    fun compareWith(label: String, entries: List<EntryUi>) {
        compareOther = label to entries
        publish()
    }

    /** Ends a comparison: the marks and the summary go. */
    fun stopCompare() {
        compareOther = null
        publish()
    }

    fun compareFolder(path: String) {
        val folder = sftp ?: return
        viewModelScope.launch {
            // A failed listing is dropped without a message, which leaves any earlier comparison
            // in place.
            runCatching { folder.list(path) }
                .onSuccess { compareWith(path, it.map(::map)) }
        }
    }

    // Starred paths, kept as an ordered list stored as one joined string, since a
    // `StringSet` has no order. The older StringSet key is read as the starting
    // order and removed on the next save.
    private fun loadStars(): List<String> {
        // The ordered key wins when present. Splitting on newline and dropping empties makes an
        // empty joined string read back as an empty list.
        prefs.getString("$starKey:order", null)?.let { return it.split('\n').filter(String::isNotEmpty) }
        return prefs.getStringSet(starKey, emptySet())?.sorted().orEmpty()
    }

    private fun saveStars(paths: List<String>) {
        prefs.edit()
            .putString("$starKey:order", paths.joinToString("\n"))
            .remove(starKey)                  // carry it forward; don't keep two sources of truth
            .apply()
        // Callers see the new order at once, without waiting for apply to finish writing.
        _state.update { it.copy(starred = paths) }
    }

    // Move one starred path to position `to`.
    fun moveStar(path: String, to: Int) {
        val order = loadStars().toMutableList()
        val from = order.indexOf(path)
        if (from < 0) return
        order.removeAt(from)
        // The target index counts positions after the path is removed and is clamped to the list.
        // For example, in [a, b, c], moving a to 5 removes a to give [b, c], clamps 5 to 2 and
        // saves [b, c, a].
        val dest = to.coerceIn(0, order.size)
        // Landing back at the original index would give the same order, so nothing is saved.
        if (dest == from) return
        order.add(dest, path)
        saveStars(order)
    }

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
    fun paste(dir: String? = null) {
        val c = container.fileClipboard.clip.value ?: return
        // Null pastes into the folder shown.
        pasteClip(c, dir ?: _state.value.path)
    }

    /**
     * Hears what the other pane shows ([label], [entries]); while [comparing] this pane is
     * diffed against it, and turning that off ends a pane comparison.
     */
    fun setOtherPane(label: String?, entries: List<EntryUi>?, comparing: Boolean) {
        if (comparing && label != null && entries != null) {
            comparingPane = true
            compareWith(label, entries)
        } else if (comparingPane) {
            comparingPane = false
            stopCompare()
        }
    }

    /** Asks the screen to empty its selection. */
    fun clearSelection() = _state.update { it.copy(selectionResets = it.selectionResets + 1) }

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
                if (device) "down" else if (DeviceFiles.isDevice(clip.hostId)) "up" else null)) }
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
                try {
                    val clashes = clip.names.filter { sftp.stat("${dir.trimEnd('/')}/$it") != null }
                    if (clashes.isEmpty()) pasteClip(clip, dir, viaClipboard, true, CopyChoice.KEEP_BOTH)
                    else _state.update { it.copy(copyAsk = CopyAsk(clip, dir, viaClipboard, clashes)) }
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    container.messenger.show(e.message ?: "Nothing was pasted.")
                }
            }
            return
        }
        val picked = choice ?: CopyChoice.KEEP_BOTH
        if (picked == CopyChoice.CANCEL) return
        val asked = if (picked == CopyChoice.KEEP_BOTH) emptySet() else _state.value.copyAsked
        val verb = if (viaClipboard) "Pasting" else "Copying"
        longOp("$verb ${clip.what}", PasteClipBody(clip, picked, this, viaClipboard, dir, asked)::invoke)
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
            viewModelScope.launch { moveItemsLooking(dir, sftp, paths, names, fromClip) }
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
            MoveChoice.REPLACE -> longOp(null) { answerMove(it, p) }
        }
    }

    /** Move the paths into [dir], giving a free name to any that would clash. */
    internal fun keepBoth(paths: List<String>, names: List<String>, dir: String, fromClip: Boolean) {
        longOp(null) { dev.keel.android.feature.sftp.keepBoth(it, paths, fromClip, this, names, dir) }
    }

    fun moveTo(items: List<EntryUi>, typed: String, onError: (String) -> Unit, onOk: () -> Unit) {
        val sftp = sftp ?: return
        viewModelScope.launch { moveToChecked(typed, sftp, items, onError, onOk) }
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

    /** A finished sync, worded for the user. */
    class Done(val text: String, val undo: UndoOp? = null)

    /**
     * One end of a sync: the client that talks to it, the path, whether it
     * is reached over FTP, and where it connects to.
     */
    class SyncEnd(
        val files: RemoteFiles,
        val path: String,
        val ftp: Boolean,
        val where: String,
    )

    /**
     * Compare this screen's folder with [other]'s, reporting listing
     * progress through [onProgress]. Hidden files follow this screen's
     * setting.
     */
    suspend fun syncPlan(
        path: String?,
        other: SyncEnd?,
        mode: FolderSync.Mode,
        onProgress: (done: Int, total: Int) -> Unit,
    ): FolderSync.Plan {
        /**
         * Fail here, before the other end is listed or stat'd.
         */
        val files = sftp ?: throw KeelException("NOT_CONNECTED", "Not connected.")
        val theirs = syncOther(path, other)
        // Check the other path is a folder before comparing anything.
        val there = theirs.files.stat(theirs.path)
        /**
         * A missing path and a path that is a file both give NOT_FOUND.
         */
        if (there == null || !there.isDirectory) {
            throw KeelException("NOT_FOUND", "${theirs.path} isn't a folder there.")
        }
        // The time tolerance is wider when either end is FTP.
        val ftp = isFtp || theirs.ftp
        /**
         * Comes to 61,000 ms when either end is FTP and 2,000 ms otherwise. So two times 30 s
         * apart fall within the FTP tolerance but not within the SFTP one.
         */
        val tolerance = if (ftp) FolderSync.FTP_TOLERANCE_MS else FolderSync.TIME_TOLERANCE_MS
        /**
         * If reading the records fails, the plan is built with none rather than being stopped.
         */
        val remembered = runCatching {
            SyncRecords.read(
                container.vault,
                recordEnd(where, _state.value.path),
                recordEnd(theirs.where, theirs.path),
            )
        }.getOrDefault(emptyMap())
        /**
         * This end's folder comes from the state path, not from the path argument.
         */
        return FolderSync.plan(
            files, _state.value.path, theirs.files, theirs.path,
            mode, _state.value.showHidden, tolerance,
            record = remembered, onFolder = onProgress,
        )
    }

    /**
     * Carry out [actions] and remember what each end looks like once it is
     * done. [onOtherChanged] is called when the run ends, so a view of the
     * other folder can reload.
     */
    fun syncRun(
        path: String?,
        other: SyncEnd?,
        actions: List<FolderSync.Action>,
        onOtherChanged: () -> Unit = {},
    ) = longOp(null) { files ->
        val theirs = syncOther(path, other)
        val mine = _state.value.path
        // Same values as syncPlan; the two must stay in step, or the run would treat times
        // differently from the plan.
        val tolerance = if (isFtp || theirs.ftp) FolderSync.FTP_TOLERANCE_MS else FolderSync.TIME_TOLERANCE_MS
        val done = withWorking("Syncing…") {
            runSync(files, mine, theirs, actions, tolerance, it)
        }
        // Remember both ends as the sync left them.
        val remembered = runCatching {
            // Only success or failure is kept, and it chooses the dates sentence below.
            SyncRecords.note(
                container.vault,
                recordEnd(where, mine),
                recordEnd(theirs.where, theirs.path),
                done,
            )
        }.isSuccess
        // Runs whether or not noting succeeded, but not if FolderSync.run throws.
        onOtherChanged()
        // Deleted 2 and copied 3 gives "Deleted 2, copied 3"; copied 3 alone gives "Copied 3";
        // zero for both gives "Nothing to do".
        val parts = listOf(
            done.deleted.takeIf { it > 0 }?.let { "Deleted $it" },
            done.copied.takeIf { it > 0 }
                ?.let { "${if (done.deleted > 0) "copied" else "Copied"} $it" },
        ).filterNotNull().joinToString(", ")
            .ifEmpty { "Nothing to do" }
        // With onServer 3 and copied 3, the text becomes "Copied 3 on the server itself"; with
        // onServer 2 and copied 3 there is no suffix.
        val server = if (done.onServer > 0 && done.onServer >= done.copied)
            " on the server itself" else ""
        // No sentence is added when dates were kept. Otherwise the wording depends on whether the
        // records were noted.
        val dates = when {
            done.datesKept -> ""
            remembered -> ". The server wouldn't keep the files' dates, so " +
                "Keel has noted that they are the same."
            else -> ". The server wouldn't keep the files' dates, so the next " +
                "sync may copy them again."
        }
        // This result never carries an undo.
        Done("$parts$server$dates")
    }

    /** The saved rename presets. */
    fun renamePresets(): List<RenamePresets.Preset> =
        RenamePresets.decode(prefs.getString("sftp_rename_presets", null))

    /**
     * Uses the same key that renamePresets reads; apply() writes in the background.
     */
    fun saveRenamePresets(list: List<RenamePresets.Preset>) {
        prefs.edit().putString("sftp_rename_presets", RenamePresets.encode(list)).apply()
    }

    /** Look at a file remotely; see [Preview]. */
    suspend fun preview(e: EntryUi): Preview.Result {
        val client = sftp ?: throw KeelException("NOT_CONNECTED", "Not connected.")
        // Check it is still here: the listing it came from may be old.
        val at = client.stat(e.path)
            ?: throw KeelException("NOT_FOUND", "${e.name} isn't there any more.")
        // The fresh stat is used, but it keeps the listing's name and path.
        return Preview.of(client, at.copy(name = e.name, path = e.path))
    }

    /**
     * Walk the folder tree from the current path and collect everything that
     * matches. Progress arrives through [onProgress].
     */
    suspend fun search(
        query: Search.Query,
        onProgress: (reached: Int, scanned: Int) -> Unit,
    ): Search.Result {
        val client = sftp ?: throw KeelException("NOT_CONNECTED", "Not connected.")
        // Starts from the current state path.
        return Search.walk(client, _state.value.path, query, onProgress = onProgress)
    }

    suspend fun readText(path: String): TextFiles.Text {
        val client = sftp ?: throw KeelException("NOT_CONNECTED", "Not connected.")
        return TextFiles.read(client, path)
    }

    /** Write [text] encoded the way [like] was, then reload the listing. */
    suspend fun saveText(path: String, text: String, like: TextFiles.Text) {
        // Nothing is encoded or written while disconnected, so the caller's text is untouched.
        val client = sftp ?: throw KeelException(
            "NOT_CONNECTED", "Not connected. Your edits are still here; reconnect, then save.",
        )
        val bytes = TextFiles.encode(text, like)
        TextFiles.write(client, path, bytes)
        // Reload only after the write returns; a failed write throws before the listing changes.
        refresh()
    }

    /**
     * Device ids open locally, saved hosts whose resolved protocol is FTP use the FTP client, and
     * every other host gets an SSH connection with an SFTP channel. The caller must invoke the
     * returned closer. For SFTP the closer closes the channel and then the connection, each inside
     * runCatching so one failure doesn't skip the other.
     */
    internal suspend fun openOther(otherId: String): Pair<RemoteFiles, () -> Unit> =
        if (DeviceFiles.isDevice(otherId)) {
            val dev = DeviceFiles.open(container.appContext, otherId)
            dev to { runCatching { dev.close() }; Unit }
        } else {
            // If the host was deleted after the cut or copy, this throws instead of returning.
            val host =
                container.vault.snapshot.value.hosts.firstOrNull { it.id == otherId }
                    ?: throw KeelException(
                        "NO_HOST",
                        "The host the items were cut or copied from no longer exists.",
                    )
            // Group settings are resolved so that a protocol inherited from a group also counts.
            if (resolveHostSettings(host, container.vault.snapshot.value.groups).protocol == Protocol.FTP) {
                val files = container.ftp.open(ConnectTarget.Saved(otherId), ConnectOptions())
                files to { runCatching { files.close() }; Unit }
            } else {
                val connection = container.connector.connect(ConnectTarget.Saved(otherId), ConnectOptions())
                val files = try {
                    connection.openSftp()
                } catch (e: Exception) {
                    runCatching { connection.close() }
                    throw e
                }
                files to { runCatching { files.close() }; runCatching { connection.close() }; Unit }
            }
        }

    /**
     * A null op means the action has nothing to undo, so it is dropped. With 20 ops stored, adding
     * a 21st evicts the oldest.
     */
    internal fun remember(op: UndoOp?) {
        if (op == null) return
        undo.addLast(op)
        while (undo.size > UNDO_DEPTH) undo.removeFirst()
        _state.update { it.copy(undoLabel = op.label) }
    }

    fun undoLast() {
        // The op leaves the stack before its reverse runs, so a failed undo is not retried, and
        // the label switches to the next op at once.
        val op = undo.removeLastOrNull() ?: return
        val remaining = undo.lastOrNull()
        _state.update { it.copy(undoLabel = remaining?.label) }
        // undoOperation applies the inverse: rename back, move back, or delete what was made.
        longOp(null) { undoOperation(it, op) }
    }

    fun share(
        context: Context,
        items: List<EntryUi>,
        onReady: (List<File>) -> Unit,
    ) {
        // Without an open session nothing happens, and onReady is never called.
        val files = sftp ?: return
        val ok = items.filter { it.fileLike }
        if (ok.isEmpty()) {
            container.messenger.show("Folders can't be shared. Compress them first, then share the archive.")
            return
        }
        // A mixed selection goes ahead with only the files, after a notice.
        if (ok.size < items.size) {
            container.messenger.show("Sharing the files only: folders can't be shared (compress them first).")
        }
        val root = File(context.cacheDir, "sftp-share").apply {
            // Deletes share folders older than 24 hours (86,400,000 ms) so earlier shares don't
            // pile up in the cache.
            listFiles()?.filter { System.currentTimeMillis() - it.lastModified() > 24 * 60 * 60L * 1000 }?.forEach { it.deleteRecursively() }
        }
        val dest =
            File(root, UUID.randomUUID().toString().take(8)).apply {
                mkdirs()
            }
        viewModelScope.launch {
            val out = ArrayList<File>()
            for (item in ok) {
                // A name that would resolve outside dest is skipped without a message.
                val d = shareTarget(dest, item.name) ?: continue
                val t = files.download(item.path, FileSink(d))
                track(t, upload = false)
                val r = t.await()
                // The first failed download stops the loop and onReady is not called; files
                // already downloaded stay in dest.
                if (r.state != TransferState.DONE) {
                    container.messenger.show(r.message ?: "${item.name} wasn't downloaded.")
                    return@launch
                }
                out.add(d)
            }
            // Refreshes the folder's time so the 24-hour sweep counts from completion.
            dest.setLastModified(System.currentTimeMillis())
            onReady(out)
        }
    }

    /**
     * Accepts a name only if its canonical path sits directly inside dir. For example, "a.txt"
     * passes, while "../x" or "sub/x" resolve elsewhere and give null.
     */
    private fun shareTarget(dir: File, name: String): File? {
        val base = dir.canonicalFile
        val resolved = File(base, name).canonicalFile
        return if (resolved.parentFile == base) File(dir, name) else null
    }

    /**
     * Returns the new session's id, or null after showing the error.
     */
    fun terminalHere(dir: String): String? =
        try {
            container.sessions.open(OpenTarget.Saved(hostId, dir)).info.id
        } catch (t: Throwable) {
            container.messenger.show(t.message ?: "Couldn't open a terminal.")
            null
        }

    private fun loadSort(): SortOrder {
        // A missing or unknown saved key falls back to Name. Descending then defaults to that
        // key's own default, and folders-first defaults to true.
        val key = prefs.getString("sftp_sort_key", null)?.let { saved -> SortKey.entries.firstOrNull { it.name == saved } } ?: SortKey.Name
        return SortOrder(
            key,
            prefs.getBoolean("sftp_sort_descending", key.defaultDescending),
            prefs.getBoolean("sftp_folders_first", true),
        )
    }

    fun setSort(order: SortOrder) {
        // An equal order returns early, skipping the preferences write and publish.
        if (order == _state.value.sort) return
        _state.update { it.copy(sort = order) }
        prefs.edit()
            .putString("sftp_sort_key", order.key.name)
            .putBoolean("sftp_sort_descending", order.descending)
            .putBoolean("sftp_folders_first", order.foldersFirst)
            .apply()
        publish()
    }

    fun open(path: String) {
        val from = _state.value.path
        // History changes only in onShown, so a show that never completes leaves back and forward
        // untouched. An empty starting path, or reopening the same path, records nothing.
        show(
            path,
            onShown = {
                if (from.isNotEmpty() && from != path) {
                    history.add(from)
                    ahead.clear()
                    syncBack()
                }
            },
        )
    }

    fun back(): Boolean {
        // Returns false when history is empty. Otherwise the current path moves onto ahead so that
        // forward can come back to it.
        val previous = history.removeLastOrNull() ?: return false
        val current = _state.value.path.takeIf { it.isNotEmpty() }
        if (current != null) ahead.add(current)
        syncBack()
        show(previous)
        return true
    }

    fun forward(): Boolean {
        // Mirror of back: pops from ahead and pushes the current path onto history.
        val next = ahead.removeLastOrNull() ?: return false
        val current = _state.value.path.takeIf { it.isNotEmpty() }
        if (current != null) history.add(current)
        syncBack()
        show(next)
        return true
    }

    fun goTo(
        typed: String,
        onError: (String) -> Unit,
        onOk: () -> Unit,
    ) {
        val files = sftp ?: return
        // The typed path is resolved against this folder and home, then checked on the server;
        // a file opens its parent folder.
        viewModelScope.launch { dev.keel.android.feature.sftp.goTo(typed, files, this@SftpViewModel, onError, onOk) }
    }

    /**
     * Call this after every change to history or ahead so that canBack and canForward stay in
     * step.
     */
    private fun syncBack() {
        _state.update { it.copy(canGoBack = history.isNotEmpty(), canGoForward = ahead.isNotEmpty()) }
    }

    /**
     * Lists [path]. If that fails and a different [fallback] is given, the
     * fallback is shown instead; a folder that no longer exists is dropped
     * from the navigation history and its parent is shown.
     */
    private fun show(path: String, fallback: String? = null, onShown: () -> Unit = {}) {
        val s = sftp ?: return
        listJob?.cancel()
        _state.update { it.copy(error = null, loading = true) }
        listJob = viewModelScope.launch {
            try {
                raw = s.list(path).filter { it.name != "." && it.name != ".." }
                onShown()
                _state.update { it.copy(path = path, loading = false) }
                publish()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                _state.update { it.copy(loading = false) }
                val code = (e as? KeelException)?.code
                val parent = path.trimEnd('/').substringBeforeLast('/').ifEmpty { "/" }
                if (lost(e)) {
                    _state.update {
                        it.copy(
                            error = "The connection to ${it.hostLabel} was lost. Retry to connect again and come back to this folder.",
                            errorCode = "CONNECTION_LOST",
                        )
                    }
                } else if (fallback != null && fallback != path) {
                    container.messenger.show(
                        "Showing your home folder, because the folder the terminal is in couldn't be opened here." +
                            (e.message?.let { " $it" } ?: ""),
                    )
                    show(fallback)
                } else if ((code != "SFTP_NO_SUCH_FILE" && code != "NOT_FOUND") || path == "/" || path == parent) {
                    container.messenger.show(e.message ?: "Couldn't open $path.")
                } else {
                    // Forget the missing folder and everything below it.
                    history.removeAll { it == path || it.startsWith(path.trimEnd('/') + "/") }
                    ahead.removeAll { it == path || it.startsWith(path.trimEnd('/') + "/") }
                    syncBack()
                    container.messenger.show("$path no longer exists. Showing $parent.")
                    show(parent)
                }
            }
        }
    }

    private fun lost(e: Exception): Boolean {
        if ((e as? KeelException)?.code == "CONNECTION_LOST") return true
        if (!isFtp) {
            val conn = this.conn
            if (conn != null && !conn.isConnected) return true
        }
        return false
    }

    /**
     * Double-tap a row. A directory opens. A symlink opens only if its
     * target is a directory; a broken link gets a notice.
     */
    fun openEntry(e: EntryUi) {
        when (e.kind) {
            EntryKind.Dir -> open(e.path)
            EntryKind.Link -> viewModelScope.launch {
                // A failed stat counts as a broken link.
                val target = runCatching { sftp?.stat(e.path) }.getOrNull()
                when {
                    target?.type == FileType.DIR -> open(e.path)
                    target == null -> container.messenger.show(
                        "${e.name} points to ${e.linkTarget ?: "something"}, which isn't there.",
                    )
                }
            }
            else -> Unit
        }
    }

    /**
     * Go to the parent directory. Returns true if it actually moved, false
     * when already at the filesystem root.
     */
    fun up(): Boolean {
        val path = _state.value.path
        if (path.isEmpty() || path == "/") return false
        val parent = path.substringBeforeLast('/').ifEmpty { "/" }
        open(parent)
        return true
    }

    fun refresh() = show(_state.value.path)

    fun toggleHidden() {
        _state.update { it.copy(showHidden = !it.showHidden) }
        container.settings.update { it.copy(sftp = it.sftp.copy(showHidden = _state.value.showHidden)) }
        publish()
    }

    private fun child(name: String) = "${_state.value.path.trimEnd('/')}/$name"

    private fun op(success: String, block: suspend RemoteFiles.() -> Unit) {
        val s = sftp ?: return
        viewModelScope.launch {
            try {
                s.block()
                container.messenger.show(success)
                refresh()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                e.message?.let { container.messenger.show(it) }
            }
        }
    }

    /**
     * Move several selected items into a new folder created in this
     * directory, undoable as one.
     */
    fun newFolderWith(items: List<EntryUi>, name: String) = longOp(null) { s ->
        val folder = child(name.trim())
        s.mkdir(folder)
        // Pair each item's old path with where it actually landed.
        val done = items.map { it.path to Archives.moveInto(s, it.path, folder) }
        // Journal only items that actually moved.
        val moved = done.filter { (from, to) -> from != to }
        val msg = if (moved.size == 1) {
            "Moved ${items[0].name} into ${name.trim()}"
        } else {
            "Moved ${moved.size} items into ${name.trim()}"
        }
        Done(msg, UndoOp.Bundled(folder, moved))
    }

    /** Names of the folders in [dir]. An empty list if it can't be read. */
    suspend fun folders(dir: String): List<String> = runCatching {
        sftp?.list(dir).orEmpty().filter { it.isDirectory }.map { it.name }
    }.getOrDefault(emptyList())

    // ─── Serving a folder to this phone, to read in a browser ─────────

    /** Serves [path] to this phone's own browser. Does nothing unless this is a device. */
    fun serve(path: String) {
        if (!device) return
        viewModelScope.launch {
            try {
                val served = container.served.serve(hostId, path)
                val name = path.trimEnd('/').substringAfterLast('/').ifEmpty { "/" }
                container.messenger.show(
                    "Serving $name at ${served.url}. Only this phone can open it, to read. " +
                        "Hidden files aren't served.",
                )
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                container.messenger.show("Couldn't serve it: ${e.message ?: "the folder couldn't be read."}")
            }
        }
    }

    /** Stops serving [path]. */
    fun stopServing(path: String) {
        container.served.stop(hostId, path)
        val name = path.trimEnd('/').substringAfterLast('/').ifEmpty { "/" }
        container.messenger.show("Stopped serving $name.")
    }

    // ─── File operations ──────────────────────────────────────────────

    /** Makes an empty folder called [name], in the folder you're looking at. */
    fun mkdir(name: String) =
        longOp(null) { files ->
            val target = child(name.trim())
            files.mkdir(target)
            Done("Folder created", UndoOp.Created(listOf(target), "Undo new folder"))
        }

    /** Renames [e] to [newName]. */
    fun rename(e: EntryUi, newName: String) = longOp(null) { files -> renameEntry(files, e, newName) }

    /** A batch rename: each pair is the item and the name it should end up with. */
    fun renameMany(renames: List<Pair<EntryUi, String>>) =
        longOp(null) { files ->
            val moved = BatchRename.run(files, _state.value.path, renames.map { it.first.name to it.second })
            if (moved.isEmpty()) return@longOp Done("Nothing to rename")
            val changed = renames.count { (e, name) -> e.name != name.trim() }
            Done("Renamed $changed items", UndoOp.Moved(moved, "Undo rename"))
        }

    /** Deletes [e]. */
    fun delete(e: EntryUi) = op("Deleted") { deleteEntry(e) }

    /** Sets [e]'s permissions to [mode]. */
    fun chmod(e: EntryUi, mode: Int) = op("Permissions changed") { changeMode(this, e, mode) }

    // ─── Compression ──────────────────────────────────────────────────

    /** Whether the remote can run shell commands, and how. */
    internal val exec: (suspend (String, ((Boolean, String) -> Unit)?) -> ExecResult)?
        get() = if (isFtp) null else conn?.let { c ->
            { command, onOutput -> execOnConnection(c, command, onOutput) }
        }

    /** Local scratch folder for archives. */
    internal val archiveTmp: File
        get() = File(container.appContext.cacheDir, "archives")

    fun compress(items: List<EntryUi>, format: Archives.Format) =
        longOp(null) { files ->
            val made = withWorking("Compressing ${what(items)}") {
                archiveTmp.mkdirs()
                compressOut(files, items, format, this@SftpViewModel, it)
            }
            Done("Made ${made.substringAfterLast('/')}", UndoOp.Created(listOf(made), "Undo compress"))
        }

    fun extract(e: EntryUi, mode: Archives.ExtractMode) =
        longOp(null) { files ->
            val made = withWorking("Extracting ${e.name}") {
                archiveTmp.mkdirs()
                extractEntry(files, e, mode, this@SftpViewModel, it)
            }
            Done("Made ${made.substringAfterLast('/')}", UndoOp.Created(listOf(made), "Undo extract"))
        }

    // ─── Stopping a job ───────────────────────────────────────────────

    /** An operation on the remote files that can be stopped. */
    private fun longOp(start: String?, block: suspend (RemoteFiles) -> Done) {
        val files = sftp ?: return
        if (start != null) container.messenger.show(start)
        working = viewModelScope.launch { longOp(block, files) }
    }

    /** Stops whatever is running. */
    fun stopWorking() {
        val job = working ?: return
        stopped = true
        val pid = cpPid
        val run = exec
        if (pid != null && run != null) viewModelScope.launch { dev.keel.android.feature.sftp.stopWorking(run, pid) }
        job.cancel()
        _state.update { it.copy(working = null) }
    }

    /** A name for [items]: the name, or how many. */
    private fun what(items: List<EntryUi>) =
        if (items.size == 1) items.first().name else "${items.size} items"

    /**
     * Sets the working state before running work and hands it a progress callback that takes a
     * fraction from 0 to 1; the finally block clears working whether work returns or throws.
     */
    internal suspend fun <T> withWorking(
        text: String,
        canStop: Boolean = false,
        work: suspend ((Float) -> Unit) -> T,
    ): T {
        _state.update { it.copy(working = Working(text, null, null, canStop)) }
        // Starting at 0 means the first progress call always publishes; a later call that comes
        // 400 ms after the last publish is dropped.
        var lastUpdate = 0L
        try {
            return work { fraction ->
                val now = System.currentTimeMillis()
                // Progress is published at most once a second.
                if (now - lastUpdate >= 1000L) {
                    lastUpdate = now
                    _state.update {
                        // For example, a fraction of 0.257 gives 25.7, which is truncated to
                        // "25%".
                        it.copy(working = Working(text, "${(100f * fraction).toInt()}%", fraction, canStop))
                    }
                }
            }
        } finally {
            _state.update { it.copy(working = null) }
        }
    }

    fun duplicate(items: List<EntryUi>) = longOp("Copying ${what(items)}…") {
        duplicateItems(it, items, this)
    }

    fun deleteAll(items: List<EntryUi>) = longOp("Deleting ${what(items)}…") {
        it.deleteAll(items)
    }

    fun downloadAll(context: Context, items: List<EntryUi>, tree: Uri) {
        val sftp = sftp ?: return
        viewModelScope.launch { downloadAll(sftp, items, context, tree) }
    }

    fun chmodAll(items: List<EntryUi>, mode: Int) = longOp("Changing permissions of ${what(items)}…") {
        changeModeAll(it, items, mode)
    }

    fun download(context: Context, e: EntryUi, uri: Uri) {
        val sftp = sftp ?: return
        val sink = DownloadSink(context, uri)
        // upload = false marks this entry as a download in the transfers list.
        track(sftp.download(e.path, sink), upload = false)
    }

    fun downloadForOpen(context: Context, e: EntryUi, onReady: (File) -> Unit) {
        val sftp = sftp ?: return
        val dir = File(context.cacheDir, "sftp-open").apply { mkdirs() }
        val dest = openWithFile(dir, e.name)
        val sink = FileSink(dest)
        val t = sftp.download(e.path, sink)
        track(t, upload = false)
        // onReady receives the cached file only when the transfer ends DONE; otherwise the partly
        // written file is deleted.
        viewModelScope.launch {
            if (t.await().state == TransferState.DONE) onReady(dest) else dest.delete()
        }
    }

    /**
     * Uploads the local folder picked as [tree] (a document tree) into [dest], making its folders
     * there and uploading each file as a tracked transfer, a clashing name getting a free one.
     */
    fun uploadTree(context: Context, tree: Uri, dest: String) {
        val files = sftp ?: return
        viewModelScope.launch {
            try {
                val root = DocumentFile.fromTreeUri(context, tree)
                    ?: throw KeelException("FOLDER", "Keel can't read that folder.")
                val name = root.name ?: "folder"
                val made = uploadDir(context, files, root, dest, name)
                container.messenger.show("Uploaded $name ($made ${if (made == 1) "file" else "files"})")
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                container.messenger.show(e.message ?: "The folder wasn't uploaded.")
            }
            refresh()
        }
    }

    /** Makes [name] in [remoteDir] and uploads [dir]'s files and folders into it; the file count. */
    private suspend fun uploadDir(context: Context, files: RemoteFiles, dir: DocumentFile, remoteDir: String, name: String): Int {
        val target = Archives.freeName(files, remoteDir, name).let { "${remoteDir.trimEnd('/')}/$it" }
        files.mkdir(target)
        var count = 0
        for (d in withContext(Dispatchers.IO) { dir.listFiles() }) {
            val n = d.name ?: continue
            if (d.isDirectory) {
                count += uploadDir(context, files, d, target, n)
                continue
            }
            val source = object : TransferSource {
                override val name: String = n
                override val size: Long = d.length()
                override fun open(): InputStream =
                    context.contentResolver.openInputStream(d.uri) ?: error("Couldn't read $n.")
            }
            val t = files.upload(source, target, n, ConflictPolicy.Rename)
            track(t, upload = true)
            val end = t.await()
            if (end.state != TransferState.DONE) throw KeelException("UPLOAD", end.message ?: "$n wasn't uploaded.")
            count++
        }
        return count
    }

    /** Uploads the picked [uri] into the current folder, as a tracked transfer. */
    fun upload(context: Context, uri: Uri) {
        val sftp = sftp ?: return
        viewModelScope.launch { uploadFile(sftp, this@SftpViewModel, context, uri) }
    }

    internal fun track(t: Transfer, upload: Boolean) {
        // Storing the transfer by id lets cancel(id) reach it; the app-wide registry also gets a
        // callback that cancels it.
        transfers[t.id] = t
        c.transfers.started(t.id) { t.cancel() }
        viewModelScope.launch {
            // The collection runs in viewModelScope, so it stops when the view model is cleared;
            // a finished transfer is reported ended to the registry.
            trackTransfer(t, this@SftpViewModel, upload)
        }
    }

    /**
     * Maps a progress snapshot to a TransferUi entry; an ERROR state with no message becomes
     * "Transfer failed".
     */
    internal fun updateTransfer(p: TransferProgress, upload: Boolean) {
        val ui = TransferUi(
            id = p.id, name = p.name, upload = upload,
            bytes = p.bytes, total = p.total,
            done = p.state == TransferState.DONE,
            failed = if (p.state == TransferState.ERROR) p.message ?: "Transfer failed"
            else null,
            cancelled = p.state == TransferState.CANCELLED,
            rate = p.rateBytesPerSec,
        )
        // Any older entry with the same id is replaced and the list is re-sorted by id, so each
        // transfer appears once and keeps its position across updates.
        _state.update { s -> s.copy(transfers = (s.transfers.filterNot { it.id == ui.id } + ui).sortedBy { it.id }) }
    }

    fun cancel(id: String) {
        // An unknown id is ignored.
        transfers[id]?.cancel()
    }

    fun clearFinished() {
        // Keeps only entries still running; the transfers map itself is left unchanged.
        _state.update { s -> s.copy(transfers = s.transfers.filterNot { it.done || it.failed != null || it.cancelled }) }
    }

    fun disconnect() {
        // The listing job is cancelled first, and runCatching swallows close errors, so both
        // references are always nulled.
        listJob?.cancel()
        runCatching { sftp?.close() }
        if (ownsConn) runCatching { conn?.close() }
        sftp = null
        conn = null
    }

    override fun onCleared() {
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener)
        // The registry is told that every tracked id has ended before each transfer is cancelled,
        // and a failing cancel does not stop the rest.
        c.transfers.endedAll(transfers.keys)
        transfers.values.forEach { runCatching { it.cancel() } }
        runCatching { sftp?.close() }
        if (ownsConn) runCatching { conn?.close() }
    }

}

/**
 * A file in [dir] named after [name], with slashes, backslashes and NULs replaced by `_`;
 * a blank or dots-only name becomes "file".
 */
fun openWithFile(dir: File, name: String): File {
    val safe = name.replace('/', '_').replace('\\', '_').replace('\u0000', '_').trim().ifEmpty { "file" }
        .let { if (it.all { ch -> ch == '.' }) "file" else it }
    return File(dir, safe)
}

/**
 * The mode to set on [e] for the requested permission bits [mode]: keeps [e]'s
 * setuid, setgid and sticky bits when known, and for directories adds execute
 * wherever read is granted.
 */
fun modeFor(e: EntryUi, mode: Int): Int {
    val special = if (e.modeKnown) e.mode and 0xE00 else 0
    val base = mode and 0x1FF
    return special or if (e.kind == EntryKind.Dir) {
        // 0x124 picks the three read bits, and shifting them right by 2 lands each one on its
        // execute bit; for example, 0x1A4 (rw-r--r--) becomes 0x1ED (rwxr-xr-x).
        base or ((mode and 0x124) shr 2)
    } else {
        base
    }
}
