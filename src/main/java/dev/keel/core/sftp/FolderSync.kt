/*
 * Compares two remote folder trees and then carries out the result. plan walks both trees together
 * in name order and sorts each entry pair into copy or delete actions, skipped paths or a count of
 * matching items. It uses a stored sync record for two plain files and a time-and-size comparison
 * otherwise. run takes those actions, puts deletions first, and performs them through a Copier.
 * The Copier uses a server-side cp when both sides are the same connection object, and otherwise
 * goes through one temporary local file. The result reports counts, whether timestamps survived
 * and fresh sync records for the copied files.
 */
package dev.keel.core.sftp

import dev.keel.core.KeelException
import dev.keel.core.ssh.ExecResult
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Compare two remote folders and sync them: a one-way update, a mirror, or a two-way merge.
 * [plan] walks both trees and describes what would change as plan rows, and [run] carries the plan
 * out through the two [RemoteFiles] connections.
 *
 * Symlinks are never followed or copied, and a folder that can't be read is reported as skipped
 * rather than planned.
 */
object FolderSync {

    /**
     * Only MIRROR ever plans a DELETE, and only BOTH plans copies from side B.
     */
    enum class Mode {
        /** Copy what's missing or newer left-to-right; delete nothing. */
        UPDATE,

        /** Make the right folder a copy of the left — extras are deleted. */
        MIRROR,

        /** Copy what's missing or newer in either direction; delete nothing. */
        BOTH
    }

    /** The side an action copies from, or deletes on. */
    enum class Side { A, B }

    /** What an action does: copy a file or folder tree, or delete one. */
    enum class Op { COPY, DELETE }

    /**
     * Everything [plan] found.
     * @property capped true when the item cap stopped the scan early.
     */
    data class Plan(
        val actions: List<Action>,
        val skipped: List<Skipped>,
        val same: Int,
        val capped: Boolean
    )

    /**
     * For copies from B and for deletes, entry is B's entry. replaces is true only when a newer or
     * differing file overwrites a file of the same name; KIND copies say false because their
     * delete runs first.
     */
    data class Action(
        val op: Op,
        val from: Side,
        /** Path below the roots. */
        val rel: String,
        /** Folder below the roots that holds the entry. */
        val dir: String,
        val entry: FileEntry,
        val why: Why,
        /** The destination already has an entry under this name, so the copy overwrites. */
        val replaces: Boolean,
    )

    /** Why an action exists. */
    enum class Why { MISSING, NEWER, DIFFERS, KIND, EXTRA }

    /** Why the scan left a path out of the plan. */
    enum class Skip { LINK, CONFLICT, KIND, NEWER_THERE, UNREADABLE }

    /**
     * rel is "." when the root folder pair itself could not be listed.
     */
    data class Skipped(val rel: String, val why: Skip)

    /**
     * Built by totals from a plan's actions; copyAB counts copies from A and copyBA counts copies
     * from B.
     */
    data class Totals(
        val copyAB: Int,
        val copyBA: Int,
        val deletes: Int,
        val replaces: Int,
        val bytes: Long,
        val folders: Int
    )

    /** Anything that is neither a plain file nor a folder, such as a symlink. */
    private fun isLink(e: FileEntry) = e.type != FileType.DIR && e.type != FileType.FILE

    /**
     * Scan both trees and return the plan — nothing is copied or deleted here. The scan stops once
     * more than [max] items have been listed.
     *
     * [record] holds the sync record per relative path, used to judge two plain files. [onFolder]
     * is called after each folder pair is listed with `(foldersVisited, itemsScanned)`.
     */
    suspend fun plan(
        a: RemoteFiles,
        aRoot: String,
        b: RemoteFiles,
        bRoot: String,
        mode: Mode,
        hidden: Boolean,
        tolerance: Long = TIME_TOLERANCE_MS,
        max: Int = MAX_ITEMS,
        record: Map<String, SyncRecord.Pair4> = emptyMap(),
        onFolder: (folders: Int, items: Int) -> Unit = { _, _ -> }
    ): Plan {
        // Shared by every level of walk. Once capped is set, any walk call that starts afterwards
        // returns at once, but frames already looping still finish classifying the entries they
        // hold.
        var capped = false
        var scanned = 0
        var folders = 0
        var same = 0
        val actions = ArrayList<Action>()
        val skipped = ArrayList<Skipped>()

        /** Dot entries are left out unless [hidden]; `.` and `..` always are. */
        fun visible(e: FileEntry): Boolean =
            (hidden || !e.name.startsWith(".")) && e.name != "." && e.name != ".."

        // aDir and bDir are full server paths; dir is the path relative to the roots, empty at the
        // top.
        suspend fun walk(aDir: String, bDir: String, dir: String) {
            currentCoroutineContext().ensureActive()
            if (capped) return
            // A folder pair that can't be listed is reported as unreadable and not descended;
            // cancellation still propagates.
            val (la, lb) = try {
                // Both listings must succeed, or neither is used for this folder pair.
                a.list(aDir).filter { visible(it) } to b.list(bDir).filter { visible(it) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // An empty relative path stands for the root pair and is reported as ".".
                skipped += Skipped(dir.ifEmpty { "." }, Skip.UNREADABLE)
                return
            }
            // Both listings count against the item cap, which is checked once per folder pair.
            scanned += la.size + lb.size
            ++folders
            onFolder(folders, scanned)
            // The check is strict: with max 50,000, a pair that brings scanned from 49,990 to
            // 50,010 sets capped and its entries are never classified, while reaching exactly
            // 50,000 carries on.
            if (scanned > max) {
                capped = true
                return
            }
            // If a listing repeats a name, associateBy keeps the last entry with that name.
            val bByName = lb.associateBy { it.name }
            val aNames = la.mapTo(HashSet()) { it.name }

            // Sorting by name keeps the plan order stable between runs, whatever order the server
            // lists in.
            for (ea in la.sortedBy { it.name }) {
                val eb = bByName[ea.name]
                if (isLink(ea) || (eb != null && isLink(eb))) {
                    // Links on both sides count as the same; any other pairing with a link is skipped.
                    if (eb == null || !isLink(eb) || !isLink(ea)) {
                        skipped += Skipped(dir.path(ea.name), Skip.LINK)
                    } else same++
                    continue
                }
                // An entry missing from B is copied from A in every mode, as a new item.
                if (eb == null) {
                    actions += Action(Op.COPY, Side.A, dir.path(ea.name), dir, ea, Why.MISSING, false)
                    continue
                }
                // Two plain files may be settled by the sync record; otherwise times and sizes decide.
                val verdict =
                    if (ea.type == FileType.FILE && eb.type == FileType.FILE)
                        // The record lookup uses the same relative path the plan reports, so
                        // records written by run match on the next plan.
                        SyncRecord.judge(ea.size, ea.mtime, eb.size, eb.mtime, record[dir.path(ea.name)])
                    else null
                val mark = when (verdict) {
                    null -> compare(ea, eb, tolerance)
                    SyncRecord.Verdict.SAME -> Mark.SAME
                    SyncRecord.Verdict.NEWER -> Mark.NEWER
                    SyncRecord.Verdict.OLDER -> Mark.OLDER
                }
                when {
                    // In a mirror the wrong-kind entry on B is deleted before A's is copied;
                    // order() makes sure the delete runs first.
                    mark == Mark.KIND -> {
                        if (mode == Mode.MIRROR) {
                            actions += Action(Op.DELETE, Side.B, dir.path(eb.name), dir, eb, Why.KIND, false)
                            actions += Action(Op.COPY, Side.A, dir.path(ea.name), dir, ea, Why.KIND, false)
                        } else skipped += Skipped(dir.path(ea.name), Skip.KIND)
                    }
                    // A KIND mismatch has already been ruled out, so B is a folder too. The pair
                    // counts as same and is then walked; this branch must come before the SAME
                    // check because folders compare as SAME.
                    ea.type == FileType.DIR -> {
                        same++
                        walk(join(aDir, ea.name), join(bDir, eb.name), dir.path(ea.name))
                    }
                    mark == Mark.SAME -> same++
                    mark == Mark.NEWER -> actions +=
                        Action(Op.COPY, Side.A, dir.path(ea.name), dir, ea, Why.NEWER, true)
                    // Any OLDER or SIZE mark reaching here in a mirror makes A overwrite B, even
                    // when B's copy is newer.
                    mode == Mode.MIRROR -> actions +=
                        Action(Op.COPY, Side.A, dir.path(ea.name), dir, ea, Why.DIFFERS, true)
                    // In BOTH, a newer B file is copied back over A using B's entry. A size-only
                    // difference outside MIRROR falls to the final branch as CONFLICT.
                    mark == Mark.OLDER -> {
                        if (mode == Mode.BOTH) actions +=
                            Action(Op.COPY, Side.B, dir.path(ea.name), dir, eb, Why.NEWER, true)
                        else skipped += Skipped(dir.path(ea.name), Skip.NEWER_THERE)
                    }
                    else -> skipped += Skipped(dir.path(ea.name), Skip.CONFLICT)
                }
            }

            // Right-only entries: a mirror deletes them, the one-way update leaves them alone, and a
            // merge copies them across.
            for (eb in lb.sortedBy { it.name }) {
                // Entries that share a name with A were already handled in the first loop.
                if (eb.name in aNames) continue
                if (isLink(eb)) {
                    // A link that exists only on B is reported as skipped in MIRROR and BOTH, and
                    // passed over silently in UPDATE.
                    if (mode != Mode.UPDATE) skipped += Skipped(dir.path(eb.name), Skip.LINK)
                } else if (mode == Mode.MIRROR)
                    actions += Action(Op.DELETE, Side.B, dir.path(eb.name), dir, eb, Why.EXTRA, false)
                else if (mode == Mode.BOTH)
                    actions += Action(Op.COPY, Side.B, dir.path(eb.name), dir, eb, Why.MISSING, false)
            }
        }

        // The walk starts with an empty relative path, so top-level actions have rel equal to the
        // bare name and dir empty.
        walk(aRoot, bRoot, "")
        return Plan(actions, skipped, same, capped)
    }

    /**
     * SIZE is produced only by compare, never by a sync-record verdict.
     */
    private enum class Mark { SAME, NEWER, OLDER, SIZE, KIND }

    /**
     * A folder against a non-folder differs in kind, two folders are the same. Files compare by
     * mtime beyond [tolerance], then by size; a zero mtime on either side counts as equal times.
     */
    private fun compare(ea: FileEntry, eb: FileEntry, tolerance: Long): Mark {
        if ((ea.type == FileType.DIR) != (eb.type == FileType.DIR)) return Mark.KIND
        if (ea.type == FileType.DIR) return Mark.SAME
        // With a tolerance of 2,000 and an mtime of 10,000 on A: 7,500 on B gives a delta of
        // 2,500, which is NEWER; 8,500 on B gives 1,500, which is within tolerance, so sizes
        // decide. If either mtime is 0, the delta is 0 and only size can differ.
        val delta = if (ea.mtime == 0L || eb.mtime == 0L) 0L else ea.mtime - eb.mtime
        return when {
            delta > tolerance -> Mark.NEWER
            delta < -tolerance -> Mark.OLDER
            ea.size != eb.size -> Mark.SIZE
            else -> Mark.SAME
        }
    }

    /**
     * A folder copy counts once in folders and adds no bytes, since the plan never lists what the
     * folder contains.
     */
    fun totals(actions: List<Action>): Totals {
        val copies = actions.filter { it.op == Op.COPY }
        return Totals(
            copyAB = copies.count { it.from == Side.A },
            copyBA = copies.count { it.from == Side.B },
            deletes = actions.count { it.op == Op.DELETE },
            replaces = copies.count { it.replaces },
            // Folder sizes are left out of the byte sum.
            bytes = copies.filter { it.entry.type != FileType.DIR }.sumOf { it.entry.size },
            folders = copies.count { it.entry.type == FileType.DIR }
        )
    }

    /** Deletions first, then copies, each kept in plan order. */
    fun order(actions: List<Action>): List<Action> =
        actions.filter { it.op == Op.DELETE } + actions.filter { it.op == Op.COPY }

    /**
     * What a run did: how many items were copied and deleted, whether every timestamp carried
     * over, how many files were copied on the server itself, the sync record established for each
     * copied file in [remember], and the relative paths deleted in [gone].
     */
    data class Done(
        val copied: Int,
        val deleted: Int,
        val datesKept: Boolean,
        val onServer: Int = 0,
        val remember: Map<String, SyncRecord.Pair4?> = emptyMap(),
        val gone: List<String> = emptyList()
    )

    /**
     * Carry out [actions] through the two connections: deletions first, then the copies, each in
     * plan order. Files are copied through a temporary file under [tmpRoot].
     */
    suspend fun run(
        a: RemoteFiles,
        aRoot: String,
        b: RemoteFiles,
        bRoot: String,
        actions: List<Action>,
        hidden: Boolean,
        tmpRoot: File,
        /**
         * Runs a shell command on the server. When given and both sides are the same connection,
         * files are copied there with `cp` instead of through the temporary file.
         */
        exec: (suspend (command: String, forStdin: ((Boolean, String) -> Unit)?) -> ExecResult)? = null,
        tolerance: Long = TIME_TOLERANCE_MS,
        onProgress: (done: Int, total: Int) -> Unit = { _, _ -> }
    ): Done {
        // run orders the actions itself, so callers may pass plan order unchanged.
        val ordered = order(actions)
        // One temporary file is reused for every file copy in this run, one at a time; nanoTime
        // keeps the name apart from other runs.
        val tmp = File(tmpRoot, "sync-${System.nanoTime()}.part")
        // Same-server copying depends on the two arguments being the same object, not on them
        // being equal.
        val copier = Copier(a === b, exec, tmp).apply { this.tolerance = tolerance }
        // Sync record per copied file, keyed by relative path.
        val remember = LinkedHashMap<String, SyncRecord.Pair4?>()
        val gone = ArrayList<String>()
        var copied = 0
        var deleted = 0
        var datesKept = true
        try {
            ordered.forEachIndexed { i, action ->
                currentCoroutineContext().ensureActive()
                if (action.op == Op.DELETE) {
                    val side = if (action.from == Side.A) a else b
                    // The entry's own listed path is used, and folders are deleted as whole trees.
                    side.delete(action.entry.path, action.entry.type == FileType.DIR)
                    deleted++
                    gone += action.rel
                } else {
                    val (src, dst) = if (action.from == Side.A) a to b else b to a
                    val dstRoot = if (action.from == Side.A) bRoot else aRoot
                    // The destination folder is the other side's root plus the action's relative
                    // folder. A copy from B with dir "docs" lands in aRoot/docs, and an empty dir
                    // lands in the root itself.
                    val toDir = under(dstRoot, action.dir)
                    // seen is cleared so each action's records stay separate from earlier actions.
                    copier.seen.clear()
                    // False when a timestamp couldn't be set on the copy.
                    val kept = if (action.entry.type == FileType.DIR)
                        copyTree(src, action.entry, dst, toDir, hidden, copier, action.rel)
                    else copier.file(src, action.entry, dst, toDir, action.rel)
                    if (!kept) datesKept = false
                    // The copier records source/destination pairs; flip them for copies from B.
                    for ((relPath, fresh) in copier.seen) {
                        remember[relPath] = if (action.from != Side.A) fresh?.flip() else fresh
                    }
                    // A folder copy counts as one item here, however many files it held.
                    copied++
                }
                // Progress counts deletions and copies together, in the reordered sequence.
                onProgress(i + 1, ordered.size)
            }
        } finally {
            // Runs on failure and cancellation as well, so the temporary file does not outlive the
            // run.
            tmp.delete()
        }
        return Done(copied, deleted, datesKept, copier.onServer, remember, gone)
    }

    /**
     * Copies single files for a run: on the server with `cp` when both sides are the same
     * connection and [exec] is available, otherwise through [tmp]. [onServer] counts the copies
     * made on the server.
     */
    private class Copier(
        val sameServer: Boolean,
        /** Cleared once the server reports `cp` missing (exit 127), so later files use the download path. */
        var exec: (suspend (String, ((Boolean, String) -> Unit)?) -> ExecResult)?,
        val tmp: File
    ) {
        /**
         * Counts only copies made with cp on the server, not those that went through the temporary
         * file.
         */
        var onServer = 0

        /** Tolerance passed on when recording a copied file. */
        var tolerance: Long = TIME_TOLERANCE_MS

        /**
         * Sync record for the current item, keyed by relative path — possibly several entries,
         * since folder items copy whole trees. [run] reads it back out and clears it between items.
         */
        val seen = LinkedHashMap<String, SyncRecord.Pair4?>()

        /**
         * [copy], then stat the copy at the destination and record the pair for [rel] when it is
         * a plain file. Returns whether the timestamp carried over.
         */
        suspend fun file(
            src: RemoteFiles,
            e: FileEntry,
            dst: RemoteFiles,
            toDir: String,
            rel: String
        ): Boolean {
            val ok = copy(src, e, dst, toDir)
            // Failure to stat the copy is swallowed. If the stat fails or the result is not a
            // plain file, nothing is recorded for rel, but the copy still counts as done.
            val landed = runCatching { dst.stat(FolderSync.join(toDir, e.name)) }.getOrNull()
            if (landed != null && landed.type == FileType.FILE)
                seen[rel] = SyncRecord.entryAfterCopy(e.size, e.mtime, landed.size, landed.mtime, tolerance)
            return ok
        }

        private suspend fun copy(src: RemoteFiles, e: FileEntry, dst: RemoteFiles, toDir: String): Boolean {
            // When exec is set but the sides are different connections, the code drops through to
            // the temporary-file copy.
            exec?.let { session ->
                if (sameServer) {
                    // cp -p keeps the original mtime and -P copies symlinks as links; both paths are
                    // quoted for the shell.
                    val answer = session(
                        "cp -pP -- " + Archives.q(e.path) + " " + Archives.q(FolderSync.join(toDir, e.name)),
                        null
                    )
                    // Success with cp reports the timestamp as kept, relying on -p; no separate
                    // setTimes call is made.
                    return when {
                        answer.exitCode == 0 -> { onServer++; true }
                        // Any nonzero exit other than 127 stops the run. The message shows the
                        // trimmed stderr, or the exit code when stderr is empty.
                        answer.exitCode != 127 -> throw KeelException(
                            "SYNC",
                            "Couldn't copy ${e.name} on the server: ${answer.stderr.trim().ifEmpty { "cp failed (${answer.exitCode})." }}"
                        )
                        else -> {
                            // Clearing exec makes this file and every later one in the run use the
                            // temporary-file path.
                            exec = null
                            FolderSync.copyFile(src, e, dst, toDir, tmp)
                        }
                    }
                }
            }
            return FolderSync.copyFile(src, e, dst, toDir, tmp)
        }
    }

    /**
     * Create [dir] under [toDir] on [dst] and copy its files and folders into it. Hidden entries
     * are copied only when [hidden] is set. Returns false when any file's timestamp wasn't kept.
     */
    private suspend fun copyTree(
        src: RemoteFiles,
        dir: FileEntry,
        dst: RemoteFiles,
        toDir: String,
        hidden: Boolean,
        copier: Copier,
        rel: String
    ): Boolean {
        currentCoroutineContext().ensureActive()
        // The folder keeps its name under the destination; mkdir is called before any child is
        // written.
        val into = FolderSync.join(toDir, dir.name)
        dst.mkdir(into)
        var ok = true
        // A listing failure here is not caught, so it ends the whole run.
        for (child in src.list(dir.path)) {
            if (child.name == "." || child.name == "..") continue
            if (!hidden && child.name.startsWith(".")) continue
            when (child.type) {
                // Child paths are built with "/" in the same form plan uses, so records line up
                // with later plans; a false from any level makes the whole tree report false.
                FileType.DIR -> if (!copyTree(src, child, dst, into, hidden, copier, "$rel/${child.name}")) ok = false
                FileType.FILE -> if (!copier.file(src, child, dst, into, "$rel/${child.name}")) ok = false
                else -> Unit // anything but files and folders is left out
            }
        }
        return ok
    }

    /**
     * Download [e] into [tmp], upload it over the entry in [toDir], then set its mtime. [tmp] is
     * removed either way. Returns false when the mtime couldn't be set.
     */
    private suspend fun copyFile(src: RemoteFiles, e: FileEntry, dst: RemoteFiles, toDir: String, tmp: File): Boolean {
        // The parent folder is created on demand, so tmpRoot does not need to exist yet.
        tmp.parentFile?.mkdirs()
        try {
            val down = src.download(e.path, object : TransferSink {
                override fun open() = tmp.outputStream()
            }).await()
            if (down.state != TransferState.DONE)
                throw KeelException("SYNC", down.message ?: "Couldn't read ${e.name}.")
            val source = object : TransferSource {
                override val name get() = e.name
                override val size get() = e.size
                override fun open() = tmp.inputStream()
            }
            // The upload keeps the source name and overwrites whatever is there.
            val up = dst.upload(source, toDir, e.name, ConflictPolicy.Overwrite).await()
            if (up.state != TransferState.DONE)
                throw KeelException("SYNC", up.message ?: "Couldn't write ${e.name}.")
        } catch (t: Throwable) {
            tmp.delete()
            throw t
        }
        tmp.delete()
        // A zero source mtime means no time is set, and the copy still counts as having kept its
        // date.
        if (e.mtime != 0L) return dst.setTimes(join(toDir, e.name), e.mtime)
        return true
    }

    /**
     * Builds relative paths: "" with "a" gives "a", and "x" with "a" gives "x/a".
     */
    private fun String.path(name: String): String = if (isEmpty()) name else "$this/$name"

    /**
     * An empty relative folder maps to the root itself.
     */
    private fun under(root: String, rel: String): String = if (rel.isEmpty()) root else FolderSync.join(root, rel)

    /**
     * Avoids a doubled slash: "/" with "a" gives "/a", and "/home" with "a" gives "/home/a".
     */
    private fun join(dir: String, name: String): String =
        if (dir.endsWith("/")) "$dir$name" else "$dir/$name"

    const val FTP_TOLERANCE_MS = 61_000L

    /** Default cap on the items a scan lists before it stops. */
    const val MAX_ITEMS = 50_000

    /** Default mtime tolerance for a plan or run. */
    const val TIME_TOLERANCE_MS = 2_000L

}
