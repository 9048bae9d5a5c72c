/*
 * Builds an SSH wire blob by appending big-endian uint32s, length-prefixed byte and UTF-8 strings,
 * mpints and raw bytes to one buffer. Every append returns the writer for chaining, and bytes()
 * returns a copy of the result.
 */
package dev.keel.core.keys

import java.io.ByteArrayOutputStream
import java.math.BigInteger

/** Accumulates an SSH wire blob. */
internal class WireWriter {
    private val out = ByteArrayOutputStream()

    fun uint32(v: Long): WireWriter {
        out.write(((v shr 24) and 0xFF).toInt()); out.write(((v shr 16) and 0xFF).toInt())
        out.write(((v shr 8) and 0xFF).toInt()); out.write((v and 0xFF).toInt())
        return this
    }

    fun string(b: ByteArray): WireWriter { uint32(b.size.toLong()); out.write(b); return this }

    fun string(s: String) = string(s.toByteArray(Charsets.UTF_8))

    /** Big-endian minimal two's-complement (SSH `mpint`). */
    fun mpint(v: BigInteger): WireWriter {
        // Zero is written as an empty string, which WireReader.mpint reads back as zero.
        val bytes = if (v.signum() == 0) ByteArray(0) else v.toByteArray()
        return string(bytes)
    }

    fun raw(b: ByteArray): WireWriter { out.write(b); return this }

    fun bytes(): ByteArray = out.toByteArray()
    val size: Int get() = out.size()
}
