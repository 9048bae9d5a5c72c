package dev.keel.android.feature.sftp

import dev.keel.core.sftp.FileEntry
import dev.keel.core.sftp.Moves
import dev.keel.core.sftp.RemoteFiles
import java.util.concurrent.CancellationException

// Type a destination, and check it before acting: that it exists, that it's a
// folder, that it isn't one being moved, and that the items aren't already
// there. Errors show the path that will actually be used.
//
// An absolute path that isn't already under the home folder is also tried
// under home, as a fallback when the path itself doesn't exist.
internal suspend fun SftpViewModel.moveToChecked(
    typed: String,
    files: RemoteFiles,
    items: List<EntryUi>,
    onError: (String) -> Unit,
    onOk: () -> Unit,
) {
    try {
        val t = typed.trim()
        val absolute = t.startsWith("~") || t.startsWith("/")
        val home = if (absolute) files.home() else "/" // home is only needed for "~" and "/" paths
        val resolved = Moves.resolve(typed, _state.value.path, home)
        val homeWire = Moves.resolve("~" + resolved, "/", home) // the same path taken under home
        // Only an absolute path outside home gets the home fallback.
        val fallback = if (!t.startsWith("/") || home.trimEnd().isEmpty() ||
            resolved.startsWith(home.trimEnd() + "/")
        ) null else homeWire

        var dest = resolved
        var stat: FileEntry? = files.stat(dest)
        if (stat == null && fallback != null) {
            stat = files.stat(fallback)
            if (stat != null) dest = fallback
        }
        if (stat == null) {
            onError("There's no folder at $dest.")
            return
        }
        if (!stat.isDirectory) {
            onError("$dest is a file, not a folder.")
            return
        }
        // A folder being moved can't go inside itself (or its own subtree).
        val inside = items.firstOrNull { it.kind == EntryKind.Dir &&
            (dest == it.path.trimEnd() || dest.startsWith(it.path.trimEnd() + "/")) }
        if (inside != null) {
            onError("${inside.name} can't go inside itself.")
            return
        }
        val paths = items.map { it.path }
        val names = items.map { it.name }
        // Refuse only when every item is already in the destination.
        val redundant = items.all {
            it.path.trimEnd().substringBeforeLast('/').ifEmpty { "/" } == dest
        }
        if (redundant) {
            onError(if (items.size == 1) "It's already in that folder." else "They're already in that folder.")
            return
        }
        onOk()
        // moveItems checks for name clashes before moving.
        moveItems(paths, names, dest, fromClip = false)
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        onError(e.message ?: "Couldn't check that folder.")
    }
}
