/*
 * Points a transfer at a plain local file.
 */
package dev.keel.android.feature.sftp

import dev.keel.core.sftp.TransferSink
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

/** A [TransferSink] that writes into a local [File]. */
internal class FileSink(
    private val file: File,
) : TransferSink {
    /**
     * FileOutputStream replaces the file's existing content rather than appending to it.
     */
    override fun open(): OutputStream = FileOutputStream(file)
}
