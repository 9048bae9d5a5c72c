package dev.keel.android.feature.sftp

import dev.keel.core.sftp.Moves
import dev.keel.core.sftp.RemoteFiles
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

// The clash check on a move: look for names already used in the destination
// before the move runs. With nothing in the way the move runs; otherwise the
// user is asked what to do.
internal suspend fun SftpViewModel.moveItemsLooking(
    dir: String,
    files: RemoteFiles,
    paths: List<String>,
    names: List<String>,
    fromClip: Boolean,
) {
    val dest = dir.trimEnd().substringAfterLast('/').ifEmpty { "/" }
    _state.update { it.copy(working = Working("Looking in $dest")) }
    val clashes = try {
        Moves.clashes(files, paths, dir)
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        c.messenger.show(e.message ?: "Couldn't look in $dest.")
        return
    } finally {
        _state.update { it.copy(working = null) }
    }
    if (clashes.isEmpty()) {
        keepBoth(paths, names, dir, fromClip)
    } else {
        _state.update {
            it.copy(
                moveAsk = MoveAsk(paths, names, dir, clashes, fromClip),
            )
        }
    }
}
