/*
 * Reads big-endian uint32 values, length-prefixed byte strings, UTF-8 text and mpints from one
 * byte array, advancing the shared pos cursor after each read. Callers must read fields in the
 * blob's own order.
 */
package dev.keel.core.keys

import java.math.BigInteger

/** Cursor-style reader over an SSH wire blob. */
internal class WireReader(private val buf: ByteArray, var pos: Int = 0) {
    val done get() = pos >= buf.size

    fun uint32(): Long {
        require(pos + 4 <= buf.size) { "truncated" }
        val v = ((buf[pos].toLong() and 0xFF) shl 24) or
            ((buf[pos + 1].toLong() and 0xFF) shl 16) or
            ((buf[pos + 2].toLong() and 0xFF) shl 8) or
            (buf[pos + 3].toLong() and 0xFF)
        pos += 4
        return v
    }

    fun int(): Int = uint32().toInt()

    fun string(): ByteArray {
        val len = uint32()
        require(len >= 0 && pos + len <= buf.size) { "truncated" }
        val s = buf.copyOfRange(pos, pos + len.toInt())
        pos += len.toInt()
        return s
    }

    fun text(): String = string().toString(Charsets.UTF_8)

    fun mpint(): BigInteger {
        val s = string()
        // An empty string decodes as zero, because the BigInteger constructor rejects an empty
        // array.
        return BigInteger(if (s.isEmpty()) byteArrayOf(0) else s)
    }

    fun rest(): ByteArray = buf.copyOfRange(pos, buf.size)
}
