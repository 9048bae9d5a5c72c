/*
 * Pastes a clipboard clip into a remote directory and returns a summary message with an optional
 * undo entry. Items whose names are free are copied in a first pass. Under REPLACE, items whose
 * names are taken are copied into a scratch directory and then moved over the existing names. Both
 * passes share one progress callback. When the clip comes from another host, its connection is
 * opened at the start and released when the paste ends.
 */
package dev.keel.android.feature.sftp

import dev.keel.core.sftp.Archives
import dev.keel.core.sftp.Moves
import dev.keel.core.sftp.RemoteFiles
import java.util.UUID
import kotlin.jvm.internal.Ref

// The copy / move body of a paste (see `pasteClip`). `invoke` copies the
// clip items whose names are not yet in `dir` there; with REPLACE the
// ones already there are staged in a scratch dir and then moved over the
// existing names. A cross-host paste reads from the clip's own host.
internal class PasteClipBody(
    private val clip: FileClipboard.Clip,
    private val how: CopyChoice,
    private val model: SftpViewModel,
    private val viaClipboard: Boolean,
    private val dir: String,
    private val taken: Set<String>,
) {
    suspend operator fun invoke(files: RemoteFiles): SftpViewModel.Done {
        // Items whose name is already in `dir` stay out of the plain copy;
        // only REPLACE brings them over, separately.
        val newPaths    = clip.paths.indices.filter { clip.names[it] !in taken }
        val parkIndexes = if (how == CopyChoice.REPLACE) clip.paths.indices.filter { clip.names[it] in taken } else emptyList()
        val sameHost = clip.hostId == model.hostId
        // When the clip is from another host, openOther supplies the source handle and its release
        // function, and the outer finally always calls release. On the same host, release does
        // nothing.
        val (src, release) = if (sameHost) files to {} else model.openOther(clip.hostId)
        try {
            val newPlaced  = mutableListOf<String>()
            var copiedSum  = 0L
            var setTotal: (Long) -> Unit = {}  // the copy engines set the real per-paste total
            val toCopyLabel  = "${if (viaClipboard) "Pasting" else "Copying"} ${clip.what}…"
            // Both passes add to one running sum, so progress keeps counting up across the copy
            // and the staging. setTotal starts as a no-op and is swapped for the setter each pass
            // hands back.
            val copyFn = copyAction(sameHost, files, model, src) { n ->
                copiedSum += n; setTotal(copiedSum)
            }
            model.withWorking(toCopyLabel, true) { progress ->
                copyNonConflicting(newPaths, newPlaced, copyFn, clip, dir, progress) { setTotal = it }
            }
            // A cut from another host ends by deleting the sources that were copied over.
            if (clip.cut) newPaths.forEach { src.delete(clip.paths[it], true) }
            if (parkIndexes.isNotEmpty()) {
                // Stage the replaced items in a scratch dir inside the
                // destination, then move them over the existing names. A
                // cut finishes by deleting the sources; the finally
                // removes the scratch dir.
                val stagingDir = "${dir.trimEnd('/')}/.keel-copy-" + UUID.randomUUID().toString().take(8)
                var landed = 0
                // The staging directory is created outside the inner try. If mkdir fails, the
                // paste stops before the cleanup runs.
                files.mkdir(stagingDir)
                try {
                    val parked = model.withWorking(toCopyLabel, true) { progress ->
                        stageReplaced(parkIndexes, stagingDir, copyFn, clip, progress, copiedSum) { setTotal = it }
                    }
                    val moved = Moves.moveReplacing(files, parked, dir)
                    landed = moved.replaced + moved.moved
                    // Cut sources are deleted on their own host, and only after the move over the
                    // existing names has returned.
                    if (clip.cut) parkIndexes.forEach { src.delete(clip.paths[it], true) }
                } finally {
                    // Best-effort cleanup: a failure here is ignored.
                    runCatching {
                        // The stat check skips the delete when the scratch directory is already
                        // gone.
                        if (files.stat(stagingDir) != null) files.delete(stagingDir, true)
                    }
                }
            }
            // Only a cut made through the clipboard clears it, since its sources no longer exist.
            if (clip.cut && viaClipboard) model.c.fileClipboard.clear()

            // Under SKIP, every taken name counts as skipped.
            val skipped  = if (how == CopyChoice.SKIP) taken.size else 0
            val nPasted  = newPlaced.size + parkIndexes.size
            val verb       = if (clip.cut) "Moved" else if (viaClipboard) "Pasted" else "Copied"
            val base = when (nPasted) {
                // For example, with nothing pasted and one skipped, the message reads "Nothing was
                // copied: it's already there".
                0 -> "Nothing was copied: ${if (skipped == 1) "it's" else "they're all"} already there"
                1 -> {
                    // A single item is named: the last segment of the
                    // placed path, or the name of the replaced item.
                    // (Replaced-here items are in `parkIndexes`.)
                    val firstLanded = if (newPlaced.size == 1) newPlaced[0].substringAfterLast('/') else clip.names[parkIndexes[0]]
                    "$verb $firstLanded"
                }
                else -> "$verb $nPasted items"
            }
            val from       = if (!sameHost) " from ${clip.hostLabel}" else ""
            val replaced   = if (parkIndexes.isEmpty()) "" else
                if (nPasted == 1) ", replacing the one there" else ", replacing ${parkIndexes.size}"
            // When nothing was pasted, the skip note is left out because the base message already
            // says so.
            val skip       = if (skipped > 0 && nPasted > 0) ", skipping $skipped already there" else ""
            val msg = "$base$from$replaced$skip"

            // Only a copy (not a cut) that placed something gets an undo
            // entry, covering the placed paths.
            val undo = if (!clip.cut && newPlaced.isNotEmpty())
                UndoOp.Created(newPlaced, "Undo paste") else null
            return SftpViewModel.Done(msg, undo)
        } finally {
            release()
        }
    }
}

/**
 * The copy one paste item goes through: `(path, intoDir) -> new path`. On the same host it copies
 * in place (a remote `cp` when the host runs commands, whose pid the stop button can kill);
 * across hosts it streams from [src] into [files] through the phone. [onBytes] hears the bytes
 * each copy adds as it grows.
 */
private fun copyAction(
    sameHost: Boolean,
    files: RemoteFiles,
    model: SftpViewModel,
    src: RemoteFiles,
    onBytes: (Long) -> Unit,
): suspend (String, String) -> String = { from, into ->
    if (sameHost) {
        // copyInto reports the target's size so far; pass on only what it grew by.
        var last = 0L
        Archives.copyInto(files, from, into, model.exec, model.archiveTmp,
            onGrowth = { size -> onBytes(size - last); last = size },
            onPid = { model.cpPid = it })
    } else {
        Archives.copyBetween(src, from, files, into, model.archiveTmp)
    }
}

/**
 * Copies the clip items at [indexes] into [dir], adding each new path to [placed], and hands
 * [publish] the byte counter that turns the running total into [progress].
 */
private suspend fun copyNonConflicting(
    indexes: List<Int>,
    placed: MutableList<String>,
    copy: suspend (String, String) -> String,
    clip: FileClipboard.Clip,
    dir: String,
    progress: (Float) -> Unit,
    publish: ((Long) -> Unit) -> Unit,
) {
    publish { n -> if (clip.bytes > 0) progress((n.toFloat() / clip.bytes).coerceIn(0f, 1f)) }
    for (i in indexes) placed += copy(clip.paths[i], dir)
}

/**
 * Copies the clip items at [indexes] into [stagingDir] (through [stagePaste]), counting on from
 * the [before] bytes already copied, and returns the staged paths.
 */
private suspend fun stageReplaced(
    indexes: List<Int>,
    stagingDir: String,
    copy: suspend (String, String) -> String,
    clip: FileClipboard.Clip,
    progress: (Float) -> Unit,
    before: Long,
    publish: ((Long) -> Unit) -> Unit,
): List<String> {
    val report = Ref.ObjectRef<((Long) -> Unit)?>()
    val done = Ref.LongRef().apply { element = before }
    // The running total counts from the first pass; stagePaste's counter counts from [before].
    publish { sum -> report.element?.invoke(sum - before) }
    return stagePaste(progress, report, indexes, clip, done, copy, stagingDir)
}
