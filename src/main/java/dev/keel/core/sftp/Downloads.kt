/*
 * Copies remote entries into a local folder one at a time. For each selected path, into stats it
 * and passes it to the nested one, which recurses through folders and awaits each file transfer
 * before starting the next. free picks a local name that doesn't clash. The done counter is shared
 * across the recursion, and any KeelException stops the whole run without undoing files already
 * written.
 */
package dev.keel.core.sftp

import dev.keel.core.KeelException
import java.io.OutputStream

/**
 * Drives a remote → local download: walks directories in name order into
 * freshly-named local folders, and runs each regular file through
 * [RemoteFiles.download]. Entries are handled one after another. The [RemoteFiles]
 * session is supplied by the caller and is left open.
 */
internal object Downloads {

    /**
     * Downloads every [paths] entry (remote source paths) into the local folder at
     * [dir] of [fs], recreating each directory's structure with collision-renamed names
     * on conflict. [files] must be a connected [RemoteFiles] session; [onTransfer] is
     * handed each transfer as it starts (only one file is in flight at a time).
     *
     * @return the number of regular files written.
     */
    suspend fun into(
        files: RemoteFiles,
        paths: List<String>,
        fs: LocalFs,
        dir: String,
        onTransfer: (Transfer) -> Unit,
    ): Int {
        // Counts only transfers that reached DONE. The cancel message also quotes it, so it
        // reports files finished before the cancel.
        var done = 0

        /** A local name in [dir] that nobody owns: [name], else a numbered variant, extension kept for files. */
        suspend fun free(dir: String, name: String, isDir: Boolean): String {
            if (fs.find(dir, name) == null) return name
            // Tries variants for n from 1 through 9999 and returns the first that fs.find doesn't
            // report. If all are taken, it throws CONFLICT.
            for (n in 1 until 10000) {
                val candidate = Archives.numberedName(name, n, isDir)
                if (fs.find(dir, candidate) == null) return candidate
            }
            throw KeelException("CONFLICT", "Too many items named like $name in that folder.")
        }

        /**
         * Transfers one entry under the local [dir]. Directories are renamed locally,
         * created, then recursed into in entry-name order. Regular files are streamed
         * into the renamed local file via [RemoteFiles.download]. A symlink to a file
         * downloads as a file; a symlink to a folder counts as a folder only when it was
         * selected directly. Anything else is skipped.
         *
         * @param topLevel true for the directly-selected entries, false for
         *   recursively-listed children.
         */
        suspend fun one(remotePath: String, entry: FileEntry, dir: String, topLevel: Boolean) {
            // A symlinked folder counts as a folder only at top level, so recursion never descends
            // through a linked folder below the selection.
            val isDir = entry.type == FileType.DIR ||
                (topLevel && entry.type == FileType.SYMLINK && entry.targetType == FileType.DIR)
            val isRegularFile = entry.type == FileType.FILE ||
                (entry.type == FileType.SYMLINK && entry.targetType == FileType.FILE)
            if (isDir) {
                // The unused name is picked before mkdir, so an existing local folder is never
                // merged into.
                val localDir = fs.mkdir(dir, free(dir, entry.name, isDir = true))
                // Children are visited in name order. Names failing isPlainName are skipped so
                // nothing is written outside localDir.
                for (child in files.list(remotePath).sortedBy { it.name }) {
                    if (!isPlainName(child.name)) continue
                    one(child.path, child, localDir, topLevel = false)
                }
                return
            }
            if (!isRegularFile) return
            val localName = free(dir, entry.name, isDir = false)
            val transfer = files.download(remotePath, object : TransferSink {
                override fun open(): OutputStream = fs.openOutput(dir, localName)
            })
            onTransfer(transfer)
            // Suspends until this transfer ends, which keeps only one file in flight.
            val progress = transfer.await()
            if (progress.state == TransferState.DONE) {
                done++
                return
            }
            // A failed or cancelled pull removes its own partial file.
            runCatching { fs.find(dir, localName)?.let { fs.delete(it.path) } }
            // Any ending state other than DONE or CANCELLED is reported as DOWNLOAD_FAILED, using
            // the transfer's message when it has one.
            val kind = if (progress.state == TransferState.CANCELLED) "CANCELLED" else "DOWNLOAD_FAILED"
            val msg = if (progress.state == TransferState.CANCELLED) {
                "Download canceled after $done ${if (done == 1) "file" else "files"}."
            } else {
                progress.message ?: "Couldn't download ${entry.name}."
            }
            throw KeelException(kind, msg)
        }

        // Paths are handled in the given order, not sorted. A path that no longer stats ends the
        // run with NOT_FOUND.
        for (path in paths) {
            val entry = files.stat(path)
                ?: throw KeelException("NOT_FOUND", "$path isn't there any more.")
            // Stat reports the full remote path as the name; name the local copy by the
            // basename so the saved tree matches what the listing showed.
            one(path, entry.copy(name = Archives.base(path)), dir, topLevel = true)
        }
        // For example, selecting one folder that holds three files and an empty subfolder returns
        // 3.
        return done
    }

    /** True when [name] is a single path component that stays inside its local folder. */
    private fun isPlainName(name: String): Boolean =
        name.isNotEmpty() && name != "." && name != ".." &&
            !name.contains('/') && !name.contains('\\') && !name.contains('\u0000')
}
