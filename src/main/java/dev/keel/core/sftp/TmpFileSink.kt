/*
 * Transfer sink that writes the received bytes into a fixed temp file.
 */
package dev.keel.core.sftp

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

/** Writes the received bytes to a temp file. */
class TmpFileSink(private val tmp: File) : TransferSink {
    /**
     * Each open truncates the file, so earlier contents are overwritten.
     */
    override fun open(): OutputStream = FileOutputStream(tmp)
}
