/*
 * Supplies stateless helpers: hex and Base64 text forms, a strict Base64 decoder, lowercase
 * unpadded Base32 both ways, and SHA-256, HMAC-SHA256, HKDF-SHA256 and constant-time comparison.
 * No state is shared between calls.
 */
package dev.keel.core.members

import java.io.ByteArrayOutputStream
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Base64

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters

/**
 * Crypto and encoding helpers (SHA-256, HMAC-SHA256, HKDF-SHA256, Base32, Base64, hex)
 * built on the JDK and BouncyCastle.
 *
 * Base64 decoding here is canonical: decode → re-encode must round-trip.
 */
object Bytes {
    fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }
    /**
     * Reads two characters per output byte and parses each pair as base 16.
     */
    fun unhex(s: String): ByteArray = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)

    /** null → null; canonical decode → bytes; invalid/non-canonical → null. */
    fun canonicalB64(s: String?): ByteArray? {
        if (s == null) return null
        val raw = try {
            Base64.getDecoder().decode(s)
        } catch (e: IllegalArgumentException) {
            return null
        }
        // Rejects input that decodes but would encode differently. "QR==" decodes to 0x41 just
        // like "QQ==", but it re-encodes as "QQ==", so null is returned. Unpadded "QQ" is rejected
        // the same way.
        return if (b64(raw) == s) raw else null
    }

    private const val B32 = "abcdefghijklmnopqrstuvwxyz234567"

    /** RFC 4648 base32, lowercase, no padding. */
    fun base32(b: ByteArray): String {
        val out = StringBuilder(); var bitBuffer = 0; var bits = 0
        for (byte in b) {
            bitBuffer = (bitBuffer shl 8) or (byte.toInt() and 0xff); bits += 8
            // Emits a character whenever five unread bits are buffered. The mask afterwards keeps
            // at most four bits, so the Int never overflows.
            while (bits >= 5) { out.append(B32[(bitBuffer shr (bits - 5)) and 0x1f]); bits -= 5 }
            bitBuffer = bitBuffer and ((1 shl bits) - 1)
        }
        // Pads the final partial group with zero bits. For example, one byte 0xff gives "7", then
        // 7 shl 2 = 28, which is "4", so the result is "74".
        if (bits > 0) out.append(B32[(bitBuffer shl (5 - bits)) and 0x1f])
        return out.toString()
    }

    fun unbase32(text: String): ByteArray {
        val out = ByteArrayOutputStream(); var bitBuffer = 0; var bits = 0
        for (ch in text.lowercase()) {
            val idx = B32.indexOf(ch); require(idx >= 0) { "invalid base32" }
            bitBuffer = (bitBuffer shl 5) or idx; bits += 5
            if (bits >= 8) { out.write((bitBuffer shr (bits - 8)) and 0xff); bits -= 8 }
            bitBuffer = bitBuffer and ((1 shl bits) - 1)
        }
        // Fails when five or more bits remain or the leftover padding bits are non-zero, so
        // non-canonical lengths and tails are rejected.
        require(bits < 5 && bitBuffer == 0) { "invalid base32 length" }
        return out.toByteArray()
    }

    fun sha256(vararg parts: ByteArray): ByteArray {
        // Parts are hashed back to back, so the result equals the digest of their concatenation.
        val d = MessageDigest.getInstance("SHA-256"); parts.forEach { d.update(it) }; return d.digest()
    }

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray {
        val m = Mac.getInstance("HmacSHA256"); m.init(SecretKeySpec(key, "HmacSHA256"))
        return m.doFinal(data)
    }

    /** HKDF-SHA256 without salt, expanded to [len] bytes. */
    fun hkdfSha256(ikm: ByteArray, info: ByteArray, len: Int = 32): ByteArray {
        val gen = HKDFBytesGenerator(SHA256Digest())
        gen.init(HKDFParameters(ikm, null, info)) // no salt
        val out = ByteArray(len); gen.generateBytes(out, 0, len); return out
    }

    /**
     * Returns false when the lengths differ. For equal lengths, the time taken does not depend on
     * where the bytes differ.
     */
    fun constantTimeEquals(a: ByteArray, b: ByteArray): Boolean = java.security.MessageDigest.isEqual(a, b)
}
