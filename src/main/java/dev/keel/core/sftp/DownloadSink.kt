/*
 * Opens the local target file for a download; when a stage is given, the output goes through
 * Archives.CountingOutput tied to the stage's bytes.
 */
package dev.keel.core.sftp

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

internal class DownloadSink(private val to: File, private val stage: Archives.Staged?) : TransferSink {
    override fun open(): OutputStream {
        val out = FileOutputStream(to)
        return if (stage == null) out else Archives.CountingOutput(out, stage::bytes)
    }
}
