/*
 * Opens the output stream that receives a transfer's bytes, possibly null.
 */
package dev.keel.core.sftp

import java.io.OutputStream

/** Where transferred bytes are written. */
interface TransferSink {
    fun open(): OutputStream?

    /** Told the bytes moved so far out of [total] (-1 when unknown) as the transfer runs. */
    fun progress(done: Long, total: Long) {}
}
