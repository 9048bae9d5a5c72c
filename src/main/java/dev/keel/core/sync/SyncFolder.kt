/*
 * Defines a minimal file transport that lists file names, then reads, writes or deletes files by
 * name.
 */
package dev.keel.core.sync

/** An abstract transport addressed by opaque file names. */
interface SyncFolder {
    /** Human-readable location. */
    val location: String

    /** File names currently present. */
    suspend fun list(): List<String>

    /**
     * Returns the named file's full contents as bytes.
     */
    suspend fun read(name: String): ByteArray?

    /** Write (create or replace) a file. */
    suspend fun write(
        name: String,
        data: ByteArray,
    )

    /**
     * Removes the named file from the folder.
     */
    suspend fun delete(name: String)
}
