/*
 * Holds everything the remote file browser screen shows as one immutable value, plus properties
 * derived from it on each read rather than stored. tapFor picks what a tap on an entry does from
 * the entry, its file group and whether the device is a phone. crumbs turns the current path into
 * breadcrumb pairs for navigation.
 */
package dev.keel.android.feature.sftp

data class SftpUiState(
    val hostLabel: String = "",
    val connectionLabel: String? = null,
    val encrypted: Boolean = true,
    val connecting: Boolean = true,
    val error: String? = null,
    val errorCode: String? = null,
    val path: String = "",
    val entries: List<EntryUi> = emptyList(),
    val loading: Boolean = false,
    val showHidden: Boolean = false,
    val gridScale: Float = 1f,
    val sort: SortOrder = SortOrder(),
    val transfers: List<TransferUi> = emptyList(),
    val canGoBack: Boolean = false,
    val canGoForward: Boolean = false,
    val undoLabel: String? = null,
    val starred: List<String> = emptyList(),
    val home: String = "",
    val folderTree: Boolean = false,
    val clip: FileClipboard.Clip? = null,
    val compare: CompareUi? = null,
    val canTerminal: Boolean = false,
    val moveAsk: MoveAsk? = null,
    val copyAsk: CopyAsk? = null,
    val served: Map<String, String> = emptyMap(),
    val canServe: Boolean = false,
    val copyAsked: Set<String> = emptySet(),
    val dataAsk: DataAsk? = null,
    val working: Working? = null,
    val view: FileView = FileView.Details,
    // What each kind of file does when tapped; groups without an entry fall back to the menu.
    val taps: Map<FileGroup, TapAction> = emptyMap(),
    val pictures: Boolean = true,
    val picturesHeldBack: Boolean = false,
    // True on a phone.
    val onPhone: Boolean = false,
    val picturesAtOnce: Int = 3,
    // Bumped by SftpViewModel.clearSelection; the screen empties its selection when it changes.
    val selectionResets: Int = 0,
) {
    /**
     * Checks run in order: an entry that is not file-like gets the menu before any group lookup
     * happens.
     */
    fun tapFor(e: EntryUi): TapAction {
        if (!e.fileLike) return TapAction.Menu
        val t = taps[groupOf(e.name)] ?: return TapAction.Menu
        // On a phone a Download tap falls back to the menu.
        if (onPhone && t == TapAction.Download) return TapAction.Menu
        return t
    }

    /**
     * Exact string match, so "/a/" and "/a" count as different paths.
     */
    val isStarred: Boolean get() = path in starred

    /**
     * A transfer leaves this count once it is done, has a failure set or is cancelled.
     */
    val activeTransfers: Int
        get() = transfers.count { !it.done && it.failed == null && !it.cancelled }

    /** Folder names paired with their full paths, starting at the root. */
    val crumbs: List<Pair<String, String>>
        get() {
            // An empty path yields no crumbs at all, not even the root.
            if (path.isEmpty()) return emptyList()
            // Empty pieces from leading, trailing or doubled slashes are dropped, so "/home//me/"
            // gives home and me.
            val parts = path.split('/').filter { it.isNotEmpty() }
            var acc = ""
            // The root always comes first, and each folder's path builds on the one before. For
            // example, "/home/me" gives ("/","/"), ("home","/home"), ("me","/home/me").
            val out = mutableListOf("/" to "/")
            for (p in parts) {
                acc += "/$p"
                out += p to acc
            }
            return out
        }
}
