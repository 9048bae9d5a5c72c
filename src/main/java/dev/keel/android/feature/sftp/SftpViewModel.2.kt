/*
 * Backs a file browser screen for a saved host or for the device, publishing one SftpUiState
 * through a StateFlow. Construction looks up the host, builds the initial state, starts collecting
 * the file clipboard (and served files for the device), calls connect, then loads the display
 * settings. Display settings live in the "ui" SharedPreferences; every setter writes there and
 * then calls loadFilePrefs, and a change listener does the same for edits made elsewhere.
 * Thumbnails are read through the file connection once one is set.
 */
package dev.keel.android.feature.sftp

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.keel.android.di.AppContainer
import dev.keel.android.files.DeviceFiles
import dev.keel.core.model.Host
import dev.keel.core.model.Protocol
import dev.keel.core.model.resolveHostSettings
import dev.keel.core.sftp.FileEntry
import dev.keel.core.sftp.Preview
import dev.keel.core.sftp.RemoteFiles
import dev.keel.core.sftp.Transfer
import dev.keel.core.ssh.SshConnection
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SftpViewModel(
    private val c: AppContainer,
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

    private val _state = MutableStateFlow(
        SftpUiState(
            title = if (device) DeviceFiles.label(hostId) else host?.label ?: "Files",
            showHidden = c.settings.settings.value.sftp.showHidden,
            sortOrder = loadSort(),
        ),
    )
    val state: StateFlow<SftpUiState> = _state.asStateFlow()
    private var conn: SshConnection? = null
    private var sftp: RemoteFiles? = null
    private var listJob: Job? = null
    private var working: Job? = null
    @Volatile
    private var cpPid: String? = null
    @Volatile
    private var stopped = false
    private var picturesAsked = false
    private var ownsConn = true
    private var raw: List<FileEntry> = emptyList()
    private val transfers = HashMap<String, Transfer>()
    private val history = ArrayList<String>()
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

    private val undo = ArrayDeque<UndoOp>()

    /** Preference key holding this host's starred paths. */
    private val starKey = "sftp_stars:$hostId"

    private var compareOther: Pair<String, List<EntryUi>>? = null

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
                tree = prefs.getBoolean("sftp.folderTree", false),
                taps = FilePrefs.taps { prefs.getString(it, null) },
                picturesShown = shown,
                picturesGated = !shown && blocked,
                device = device,
                disks = if (isFtp) 1 else 3,
            )
        }
    }

    // Reloads the file view settings when one of their keys changes.
    private val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "sftp.view" || key == "sftp.gridPictures" || FilePrefs.isTapKey(key)) loadFilePrefs()
    }

    init {
        _state.update { it.copy(stars = loadStars(), canBrowseHost = canTerminal) }
        viewModelScope.launch {
            c.fileClipboard.clip.collect { clip -> _state.update { it.copy(clip = clip) } }
        }
        if (device) {
            viewModelScope.launch {
                c.served.list.collect { served -> _state.update { it.copy(served = served) } }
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
    }
}
