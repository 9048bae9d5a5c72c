/*
 * Converts shell bytes between a configured charset and the UTF-8 used by the terminal, in both
 * directions. Each converter from newInbound owns its own decoder and leftover bytes, so it must
 * serve exactly one byte stream, fed in order. Outbound conversion keeps no state.
 */
package dev.keel.core.terminal

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

/**
 * The abstraction layer under the charset setting. The terminal side works in UTF-8;
 * the bridge is the only place where the user encoding is converted. The UTF-8 path is
 * a no-op.
 *
 * Split characters on chunk boundaries are handled explicitly: [newInbound] keeps the
 * decoder and the undecoded tail, so an incomplete sequence waits for the next chunk.
 * Malformed or unmappable input is replaced rather than rejected.
 */
class CharsetBridge(val charset: Charset) {

    val isUtf8: Boolean = charset == Charsets.UTF_8

    /**
     * Returns a stateful inbound converter to UTF-8. `null` means "nothing to send yet"
     * (waiting for the rest of a split character from the next chunk).
     */
    fun newInbound(): (ByteArray) -> ByteArray? {
        // UTF-8 chunks pass through unchanged, split sequences included, so this converter never
        // returns null.
        if (isUtf8) return { it }
        val decoder = charset.newDecoder().apply {
            onMalformedInput(CodingErrorAction.REPLACE)
            onUnmappableCharacter(CodingErrorAction.REPLACE)
        }
        var pending = ByteArray(0)
        return { chunk ->
            val bb = ByteBuffer.wrap(pending + chunk)
            // Allows two chars per input byte plus slack; if the buffer still fills, decode stops
            // early and the unread bytes are carried over below.
            val out = CharBuffer.allocate(bb.remaining() * 2 + 4)
            // endOfInput=false makes the decoder leave a trailing incomplete sequence unread
            // instead of replacing it.
            decoder.decode(bb, out, false)
            // Unread bytes are saved and prepended to the next chunk.
            pending = ByteArray(bb.remaining()).also { bb.get(it) }
            out.flip()
            // Returns null when the chunk only added to a still-incomplete character.
            if (out.hasRemaining()) out.toString().toByteArray(Charsets.UTF_8) else null
        }
    }

    /**
     * Converts UTF-8 terminal input to the target charset. Characters the target charset
     * cannot represent are replaced by its default replacement.
     */
    fun outbound(bytes: ByteArray): ByteArray {
        if (isUtf8) return bytes
        // Invalid UTF-8 input turns into U+FFFD here, before it is re-encoded.
        val text = String(bytes, Charsets.UTF_8)
        return text.toByteArray(charset)
    }
}
