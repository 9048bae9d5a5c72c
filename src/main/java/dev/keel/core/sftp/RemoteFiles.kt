/*
 * Describes one connection's file operations: suspending calls for metadata and tree changes, and
 * transfers that return a Transfer handle. Defaults such as parallel, renameOver and setTimes let
 * a basic implementation opt out of the optional features.
 */
package dev.keel.core.sftp

/**
 * An open file-browser connection to a remote host.
 */
interface RemoteFiles : AutoCloseable {

    /** What opened this, for diagnostics and the UI. */
    val description: String

    /** Whether requests on this connection may run in parallel. Default false. */
    val parallel: Boolean get() = false

    /**
     * Returns the remote home directory as a path string.
     */
    suspend fun home(): String

    suspend fun list(path: String): List<FileEntry>

    /** The entry at [path], or null when nothing is there. */
    suspend fun stat(path: String): FileEntry?

    suspend fun mkdir(path: String)

    suspend fun createFile(path: String)

    /**
     * With overwrite false, an existing destination is left to the implementation to reject.
     */
    suspend fun rename(from: String, to: String, overwrite: Boolean = false)

    /**
     * Rename that replaces an existing [to]. True when the file now sits at
     * [to]; false when nothing was done. Default false: callers delete [to]
     * first.
     */
    suspend fun renameOver(from: String, to: String): Boolean = false

    suspend fun delete(path: String, recursive: Boolean = false)

    suspend fun chmod(path: String, mode: Int)

    /**
     * Set mtime (ms since epoch). True when applied; false when not supported.
     * Default false.
     */
    suspend fun setTimes(path: String, mtimeMs: Long): Boolean = false

    /**
     * Not suspending; it returns a handle at once, and the data is delivered to the sink.
     */
    fun download(remotePath: String, sink: TransferSink): Transfer

    /**
     * The remote name defaults to the source's own name, and an existing file fails the upload
     * unless another policy is given.
     */
    fun upload(
        source: TransferSource,
        remoteDir: String,
        name: String = source.name,
        conflict: ConflictPolicy = ConflictPolicy.Fail,
    ): Transfer

    /** Whether data on this connection is encrypted. Default true. */
    val encrypted: Boolean get() = true
}
