/*
 * Moves the requested items with replacement while a working banner shows progress, then returns a
 * summary. The progress callback limits how often the banner changes. The banner is cleared
 * whether or not the move throws, and skipped items are added to the summary with their reasons.
 */
package dev.keel.android.feature.sftp

import dev.keel.core.sftp.Moves
import dev.keel.core.sftp.RemoteFiles
import kotlinx.coroutines.flow.update
import java.util.Locale

/** Moves the asked-for items into their folder, replacing what is there, and reports what moved. */
suspend fun SftpViewModel.answerMove(files: RemoteFiles, request: MoveAsk): SftpViewModel.Done {
    val subject = if (request.names.size == 1) request.names[0]
    else "${request.names.size} items"
    // A dir of "/home/me/" gives "me"; "/" trims to empty and is shown as "/".
    val destinationName = request.dir.trimEnd('/').substringAfterLast('/')
        .ifEmpty { "/" }
    val progress = "Moving $subject to $destinationName…"
    _state.update { it.copy(working = Working(progress)) }

    fun Int.counted(): String = String.format(Locale.US, "%,d", this)
    var shownAt = 0L
    // With total 3, done 1 and moved 2, this shows "1 of 3 done · 2 files and folders moved";
    // reports with nothing moved yet are ignored.
    val report = { p: Moves.Progress ->
        val now = System.currentTimeMillis()
        // Progress is shown at most once a second.
        if (p.moved > 0 && now - shownAt >= 1_000) {
            shownAt = now
            val made = "${p.moved.counted()} " +
                if (p.moved == 1) "file or folder moved" else "files and folders moved"
            _state.update {
                it.copy(
                    working = Working(
                        progress,
                        if (p.total > 1)
                            "${p.done.counted()} of ${p.total.counted()} done · $made"
                        else made,
                    ),
                )
            }
        }
    }
    val result = try {
        Moves.moveReplacing(files, request.paths, request.dir, report)
    } finally {
        // This runs even if the move throws, so the banner never stays up.
        _state.update { it.copy(working = null) }
    }

    // A move that came from the clipboard empties it.
    if (request.fromClip) c.fileClipboard.clear()

    // Two skips read " a stayed where it was: r; b stayed where it was: s."
    val unsent = if (result.skipped.isEmpty()) ""
    else " " + result.skipped.joinToString("; ", postfix = ".") { (name, reason) ->
        "$name stayed where it was: $reason"
    }
    return SftpViewModel.Done(
        "Moved ${if (result.moved == 1) "1 item" else "${result.moved.counted()} items"}, " +
            "replacing ${result.replaced.counted()}.$unsent",
    )
}
