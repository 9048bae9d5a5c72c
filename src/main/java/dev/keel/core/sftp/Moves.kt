package dev.keel.core.sftp

import dev.keel.core.KeelException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Moving a selection into a chosen folder.
 *
 *  - a source with no entry of its name in the destination is a plain rename;
 *  - a file onto a file is replaced: [RemoteFiles.renameOver] first, and if
 *    that refuses, the target is parked under a temporary name, the source
 *    renamed in, and the parked target deleted (or put back on failure);
 *  - a folder onto a folder is merged child by child, and the source folder
 *    is removed once it is empty;
 *  - a file onto a folder, or a folder onto a file, is skipped.
 */
object Moves {

    /** Concurrent ops when the backend allows parallel work. */
    private const val PARALLELISM = 32

    internal val FileEntry.folder: Boolean
        get() = type == FileType.DIR

    internal suspend fun byName(files: RemoteFiles, dir: String): Map<String, FileEntry> =
        files.list(dir).associateBy { it.name }

    /** The listing of every source's parent folder, keyed by that folder. */
    internal suspend fun sources(
        files: RemoteFiles,
        paths: List<String>,
    ): Map<String, Map<String, FileEntry>> = coroutineScope {
        paths.map { Archives.parent(it) }.distinct()
            .map { dir -> async { dir to byName(files, dir) } }
            .map { it.await() }
            .toMap()
    }

    /**
     * Absolutize a typed path against the pane's cwd. Blank means the cwd
     * itself; `~` and `~/…` are taken from [home]. `.` and `..` segments
     * and repeated slashes are resolved.
     */
    fun resolve(input: String, cwd: String, home: String): String {
        var t = input.trim()
        if (t.isEmpty()) return cwd
        if (t == "~" || t.startsWith("~/")) {
            t = home.trimEnd('/') + t.substring(1)
        }
        val absolute = if (!t.startsWith("/")) Archives.join(cwd, t) else t
        val parts = ArrayList<String>()
        for (part in absolute.split('/')) {
            when (part) {
                "", "." -> continue
                ".." -> if (parts.isNotEmpty()) parts.removeAt(parts.size - 1)
                else -> parts.add(part)
            }
        }
        return "/" + parts.joinToString("/")
    }

    internal class Counter(
        val op: Semaphore,
        val total: Int,
        val onProgress: ((Progress) -> Unit)?,
    ) {
        val moved = AtomicInteger()
        val replaced = AtomicInteger()
        val done = AtomicInteger()
        val skipped = ArrayList<Pair<String, String>>()
        private val told = AtomicLong()

        fun skip(name: String, why: String) {
            synchronized(skipped) { skipped.add(name to why) }
        }

        fun placed(replacing: Boolean) {
            moved.incrementAndGet()
            if (replacing) replaced.incrementAndGet()
            tell()
        }

        fun finished() {
            done.incrementAndGet()
            tell()
        }

        // Reports progress at most once every 150 ms.
        private fun tell() {
            val now = System.currentTimeMillis()
            val last = told.get()
            if (onProgress != null && now - last > 150L &&
                told.compareAndSet(last, now)
            ) {
                onProgress.invoke(Progress(done.get(), total, moved.get()))
            }
        }
    }

    data class Progress(val done: Int, val total: Int, val moved: Int)

    data class Result(
        val moved: Int,
        val replaced: Int,
        val skipped: List<Pair<String, String>>,
    )

    /** Names of the sources that already exist in [destDir]. */
    suspend fun clashes(
        files: RemoteFiles,
        paths: List<String>,
        destDir: String,
    ): List<String> = coroutineScope {
        val moving = paths.filter { !sameFolder(it, destDir) }
        val present = byName(files, destDir)
        moving.map { Archives.base(it) }.filter { it in present }
    }

    suspend fun moveReplacing(
        files: RemoteFiles,
        paths: List<String>,
        destDir: String,
        onProgress: ((Progress) -> Unit)? = null,
    ): Result {
        for (p in paths) guard(p, destDir)
        // Already in the target folder: nothing to move.
        val moving = paths.filter { !sameFolder(it, destDir) }
        val counter = Counter(
            Semaphore(if (files.parallel) PARALLELISM else 1),
            moving.size, onProgress,
        )
        val (dest, tops) = coroutineScope {
            val dest = async { byName(files, destDir) }
            val tops = async { sources(files, moving) }
            dest.await() to tops.await()
        }

        coroutineScope {
            for (p in moving) {
                val entry = tops[Archives.parent(p)]?.get(Archives.base(p))
                if (entry == null) {
                    counter.skip(Archives.base(p), "it couldn't be moved")
                    counter.finished()
                    continue
                }
                launch {
                    move(
                        files, entry, Archives.join(destDir, entry.name),
                        dest[entry.name], entry.name, counter,
                    )
                    counter.finished()
                }
            }
        }

        onProgress?.invoke(Progress(counter.done.get(), moving.size, counter.moved.get()))
        return Result(
            moved = counter.moved.get(),
            replaced = counter.replaced.get(),
            skipped = synchronized(counter.skipped) { counter.skipped.toList() },
        )
    }

    internal suspend fun move(
        files: RemoteFiles,
        s: FileEntry,
        to: String,
        t: FileEntry?,
        rel: String,
        r: Counter,
    ) {
        try {
            if (t == null) {
                r.op.withPermit { files.rename(s.path, to) }
                r.placed(false)
                return
            }
            if (s.folder && t.folder) {
                val (there, children) = coroutineScope {
                    val there = async { r.op.withPermit { byName(files, to) } }
                    val children = async { r.op.withPermit { files.list(s.path) } }
                    there.await() to children.await()
                }
                coroutineScope {
                    for (child in children) {
                        launch {
                            move(
                                files, child, Archives.join(to, child.name),
                                there[child.name], rel + "/" + child.name, r,
                            )
                        }
                    }
                }
                // Remove the source folder only once nothing is left in it.
                val left = r.op.withPermit { files.list(s.path) }
                if (left.isNotEmpty()) return
                runCatching { r.op.withPermit { files.delete(s.path) } }
                return
            }
            if (!s.folder && !t.folder) {
                val over = r.op.withPermit { files.renameOver(s.path, to) }
                if (over) {
                    r.placed(true)
                    return
                }
                val tmp = Archives.join(
                    Archives.parent(to),
                    "." + Archives.base(to) + ".keel-" + System.nanoTime().toString(16) + ".tmp~",
                )
                r.op.withPermit { files.rename(to, tmp) }
                try {
                    r.op.withPermit { files.rename(s.path, to) }
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    // Put the parked target back.
                    runCatching { r.op.withPermit { files.rename(tmp, to) } }
                    throw e
                }
                runCatching { r.op.withPermit { files.delete(tmp) } }
                r.placed(true)
                return
            }
            r.skip(
                rel,
                if (t.folder) "a folder with this name is there" else "a file with this name is there",
            )
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            r.skip(rel, e.message ?: "it couldn't be moved")
        }
    }

    internal fun sameFolder(p: String, destDir: String): Boolean =
        Archives.parent(p) == destDir.trimEnd('/').ifEmpty { "/" }

    private fun guard(p: String, destDir: String) {
        val s = p.trimEnd('/')
        val d = destDir.trimEnd('/').ifEmpty { "/" }
        if (d == s || d.startsWith("$s/")) {
            throw KeelException("MOVE_INTO_ITSELF", "${Archives.base(p)} can't go inside itself.")
        }
    }
}
