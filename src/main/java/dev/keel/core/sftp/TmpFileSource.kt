/*
 * Transfer source that serves a temp file's bytes under the name of a FileEntry.
 */
package dev.keel.core.sftp

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/** Reads a temp file, named after the given entry. */
class TmpFileSource(entry: FileEntry, private val tmp: File) : TransferSource {
    override val name: String = entry.name
    /**
     * Read once at construction, so later changes to the file's length are not reflected.
     */
    override val size: Long = tmp.length()
    override fun open(): InputStream = FileInputStream(tmp)
}
