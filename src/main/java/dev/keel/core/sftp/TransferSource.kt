/*
 * Describes a named, sized file whose content is read through open.
 */
package dev.keel.core.sftp

import java.io.InputStream

/** A file to transfer. */
interface TransferSource {
    val name: String
    val size: Long
    fun open(): InputStream

    /** Told the bytes moved so far out of [total] (-1 when unknown) as the transfer runs. */
    fun progress(done: Long, total: Long) {}
}
