/*
 * Adapts a local file into a transfer source whose stream reports bytes read to a stage when one
 * is set.
 */
package dev.keel.core.sftp

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/** Transfer source reading the local [from], counting the bytes read into [stage] when one is given. */
private class UploadFileSrc(path: String, private val from: File, private val stage: Archives.Staged?) : TransferSource {
    override val name = Archives.base(path)
    /**
     * Read once at construction, so later changes to the file are not reflected.
     */
    override val size = from.length()
    override fun open(): InputStream {
        val input = FileInputStream(from)
        return if (stage == null) input else Archives.CountingInput(input, stage::bytes)
    }
}
