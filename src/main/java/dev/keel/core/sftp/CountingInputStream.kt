/*
 * Passes reads through to the wrapped stream, feeding each byte read into a digest and adding its
 * count to a shared counter, so callers can checksum and measure what was consumed.
 */
package dev.keel.core.sftp

import java.io.FilterInputStream
import java.io.InputStream
import java.security.MessageDigest

import kotlin.jvm.internal.Ref

internal class CountingInputStream(
    stream: InputStream,
    private val digest: MessageDigest,
    private val sent: Ref.LongRef,
) : FilterInputStream(stream) {
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val read = super.read(buffer, offset, length)
        // End of stream (-1) and zero-byte reads leave both the digest and the count unchanged.
        if (read > 0) {
            digest.update(buffer, offset, read)
            sent.element += read.toLong()
        }
        return read
    }

    override fun read(): Int {
        val value = super.read()
        if (value >= 0) {
            digest.update(value.toByte())
            sent.element += 1L
        }
        return value
    }
}
