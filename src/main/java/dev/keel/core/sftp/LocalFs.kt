/*
 * Declares the on-device operations a transfer relies on. File-system work suspends, while the two
 * stream openers are plain calls whose streams the caller reads or writes and then closes.
 */
package dev.keel.core.sftp

import java.io.InputStream
import java.io.OutputStream

/**
 * The on-device side of a transfer: enumerate, find, create, stat, delete, and
 * open a stream to move bytes.
 */
interface LocalFs {
    suspend fun list(dir: String): List<LocalEntry>
    suspend fun find(dir: String, name: String): LocalEntry?
    suspend fun stat(path: String): LocalEntry?
    suspend fun mkdir(dir: String, name: String): String
    suspend fun delete(path: String)
    fun openInput(path: String): InputStream
    fun openOutput(dir: String, name: String): OutputStream
}
