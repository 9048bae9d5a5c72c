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
}
