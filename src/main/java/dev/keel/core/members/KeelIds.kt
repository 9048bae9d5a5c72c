/*
 * Builds and parses member identities. A key bundle is a suite byte followed by three public keys,
 * and the member ID and numeric fingerprint are hashed from that bundle. A checksummed base32 text
 * form carries the bundle plus a display name. encodeText and decodeText mirror each other, and
 * both pass the name through cleanName, so a round trip yields the same name. decodeText checks in
 * a fixed order (prefix, base32, length, checksum, suite, name length, UTF-8, bundle layout), so
 * each failure maps to exactly one user message.
 */
package dev.keel.core.members

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

object KeelIds {

    /**
     * Minimum bundle size that decodeText requires before it reads further; the exact size for
     * each suite comes from bundleBytes.
     */
    const val BUNDLE_BYTES = 3201
    const val SUITE_V1: Byte = 1
    const val PREFIX = "keel1:"

    /**
     * Concatenates the parts without checking their lengths or the suite; sizes are only enforced
     * in decodeBundle.
     */
    fun bundle(
        xwingPk: ByteArray,
        ed25519Pk: ByteArray,
        mldsaPk: ByteArray,
        suite: Int = SUITE_V1.toInt(),
    ): ByteArray =
        byteArrayOf(suite.toByte()) + xwingPk + ed25519Pk + mldsaPk

    // Bundle layout: suite byte + X-Wing key + 32-byte Ed25519 key + ML-DSA key.
    fun bundleBytes(suite: Int): Int? {
        // Only suites 1 and 2 are known; any other suite byte yields null, including the negative
        // values that signed bytes can produce.
        if (suite != 1 && suite != 2) return null
        // The 33 covers the suite byte plus the 32-byte Ed25519 key.
        return XWing.kemOf(suite).publicKeyBytes + 33 + HybridSig.levelOf(suite).pkBytes
    }

    fun decodeBundle(b: ByteArray): PublicKeys {
        // An empty array becomes suite 0, which bundleBytes rejects, so the method throws rather
        // than indexing out of range.
        val suite = if (b.isEmpty()) 0 else b[0].toInt()
        val expected = bundleBytes(suite)
        if (expected == null || b.size != expected) throw IllegalArgumentException("unsupported key bundle")

        val xwingLen = XWing.kemOf(suite).publicKeyBytes
        var o = 1
        val xwingPk = b.copyOfRange(o, o + xwingLen); o += xwingLen
        val ed25519Pk = b.copyOfRange(o, o + 32); o += 32
        val mldsaPk = b.copyOfRange(o, o + HybridSig.levelOf(suite).pkBytes)

        return PublicKeys(xwingPk, ed25519Pk, mldsaPk, suite)
    }

    fun digest(bundle: ByteArray): ByteArray =
        Bytes.sha256("keel-id/v1".toByteArray(Charsets.US_ASCII), bundle)

    /**
     * Uses the first 15 bytes (120 bits) of the domain-separated digest.
     */
    fun memberId(bundle: ByteArray): String = Bytes.base32(digest(bundle).copyOfRange(0, 15))

    // Stretched SHA-512 chain; six 5-byte slices become the 5-digit groups.
    fun fingerprint(bundle: ByteArray): List<String> {
        val seed = digest(bundle)
        val md = java.security.MessageDigest.getInstance("SHA-512")
        md.update("keel-fingerprint/v1".toByteArray(Charsets.US_ASCII))
        md.update(seed)
        var block = md.digest()
        // Together with the first digest this makes 5200 SHA-512 rounds, each rehashing the
        // previous block with the seed, so every fingerprint is costly to compute.
        repeat(5199) { md.update(block); md.update(seed); block = md.digest() }
        return (0 until 6).map { g ->
            var v = 0L
            // Reads five bytes big-endian as an unsigned 40-bit value; bytes 00 00 00 01 00 give
            // 256, printed as 00256. Only bytes 0 to 29 of the 64-byte block are used.
            repeat(5) { i -> v = (v shl 8) or (block[g * 5 + i].toLong() and 0xff) }
            "%05d".format(v % 100_000L)
        }
    }

    /**
     * Six groups print as three, a slash, then three; with fewer groups the slash still appears.
     */
    fun fingerprintText(groups: List<String>): String =
        "${groups.take(3).joinToString(" ")} / ${groups.drop(3).joinToString(" ")}"

    const val MAX_NAME_BYTES = 64

    fun cleanName(name: String): String {
        val cps = java.text.Normalizer.normalize(name, java.text.Normalizer.Form.NFC)
            .codePoints().filter { cp -> when (Character.getType(cp).toByte()) {
                Character.CONTROL, Character.FORMAT, Character.SURROGATE,
                Character.LINE_SEPARATOR, Character.PARAGRAPH_SEPARATOR -> false
                else -> true
            }}
            .toArray()
        var s = 0; var e = cps.size
        while (s < e && isJsSpace(cps[s])) s++
        while (e > s && isJsSpace(cps[e - 1])) e--
        var trimmed = cps.copyOfRange(s, e)
        // Drop trailing code points until the UTF-8 form fits.
        while (true) {
            val str = trimmed.toJavaString()
            if (str.toByteArray(Charsets.UTF_8).size <= MAX_NAME_BYTES) return str
            trimmed = trimmed.copyOf(trimmed.size - 1)
        }
    }

    private fun IntArray.toJavaString(): String {
        val sb = StringBuilder(); for (cp in this) sb.appendCodePoint(cp); return sb.toString()
    }

    // Characters that JavaScript's String.trim() treats as white space.
    private fun isJsSpace(cp: Int): Boolean = when (cp) {
        0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x20, 0xA0, 0x1680, 0x2028, 0x2029,
        0x202F, 0x205F, 0x3000, 0xFEFF -> true
        else -> cp in 0x2000..0x200A
    }

    private fun checksum(payload: ByteArray): ByteArray =
        Bytes.sha256("keel-id-checksum/v1".toByteArray(Charsets.US_ASCII), payload)
            .copyOfRange(0, 4)

    // Text form: prefix + base32(bundle + name length + name + 4-byte checksum).
    fun encodeText(bundle: ByteArray, name: String): String {
        val nameBytes = cleanName(name).toByteArray(Charsets.UTF_8)
        // The length fits in one byte because cleanName caps the name at 64 bytes.
        val payload = bundle + byteArrayOf(nameBytes.size.toByte()) + nameBytes
        val sealed = payload + checksum(payload)
        return PREFIX + Bytes.base32(sealed)
    }

    @Throws(KeelIdException::class, IOException::class)
    fun decodeText(text: String): DecodedKeelId {
        // Whitespace anywhere is removed, so an ID split across lines still decodes; the prefix
        // check ignores case.
        val compact = text.filter { !(it.isWhitespace() || isJsSpace(it.code)) }
        val stripped = if (compact.lowercase().startsWith(PREFIX))
            compact.substring(PREFIX.length) else
            throw KeelIdException("This is not a Keel ID. A Keel ID starts with \"$PREFIX\".")
        val sealed: ByteArray
        try { sealed = Bytes.unbase32(stripped) }
        catch (e: IllegalArgumentException) {
            throw KeelIdException("This Keel ID contains characters that do not belong in it. Copy it again.")
        }
        // Requires at least a bundle, the name-length byte and the checksum; an empty name is
        // allowed.
        if (sealed.size < BUNDLE_BYTES + 1 + 4)
            throw KeelIdException("This Keel ID is incomplete. Copy the whole ID again.")
        val payload = sealed.copyOfRange(0, sealed.size - 4)
        val ck = sealed.copyOfRange(sealed.size - 4, sealed.size)
        // The checksum is verified before any field is parsed, so any corruption produces this
        // single message.
        if (!checksum(payload).contentEquals(ck)) {
            throw KeelIdException("This Keel ID is damaged or incomplete. Copy the whole ID again.")
        }
        // An unknown suite byte is treated as coming from a newer release.
        val bLen = bundleBytes(payload[0].toInt()) ?: throw KeelIdException("This Keel ID was made by a newer version of Keel. Update Keel.")
        if (payload.size < bLen + 1) throw KeelIdException("This Keel ID is damaged or incomplete. Copy the whole ID again.")
        // Masked so the length byte is read as unsigned.
        val nLen = payload[bLen].toInt() and 0xff
        if (nLen > MAX_NAME_BYTES || payload.size != bLen + 1 + nLen)
            throw KeelIdException("This Keel ID is damaged or incomplete. Copy the whole ID again.")
        val name = try {
            // Strict decoding rejects invalid UTF-8 instead of substituting replacement
            // characters.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(payload, bLen + 1, nLen)).toString()
        } catch (e: CharacterCodingException) {
            throw KeelIdException("This Keel ID is damaged or incomplete. Copy the whole ID again.")
        }
        val bundle = payload.copyOfRange(0, bLen)
        // The result is discarded; this call only confirms that the bundle splits into its keys.
        try { decodeBundle(bundle) } catch (e: IllegalArgumentException) {
            throw KeelIdException("This Keel ID was made by a newer version of Keel. Update Keel.")
        }
        // The name is cleaned again, so a hand-built ID cannot carry characters that encodeText
        // would have stripped.
        return DecodedKeelId(bundle, cleanName(name), memberId(bundle))
    }
}
