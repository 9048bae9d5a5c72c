/*
 * Decides whether a host key offered at connect time is pinned, and turns OpenSSH known_hosts text
 * into importable entries. parse splits each line into host field, key type and base64 blob,
 * checks the blob against its declared type with keyTypeOf, fingerprints it, and stores hashed,
 * pattern or per-host entries. matches later sends a stored entry to one of three paths:
 * hashedMatches, the glob path through splitHostPort and patternListMatches, or an exact host and
 * port compare. hashHost and hashedMatches both build their input with hostToken, so a hashed
 * entry is always computed over the same token form. The object keeps no state, and each call
 * builds its own digest, Mac and regex.
 */
package dev.keel.core.keys

import dev.keel.core.model.KnownHost
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * OpenSSH `known_hosts` logic: host key fingerprint, the key type carried in
 * a host-key wire blob, and matching stored known-host entries to a host
 * being connected to, with pattern lines and hashed entries handled like
 * OpenSSH.
 */
object KnownHosts {
    /**
     * `KnownHost.keyType` value that marks a row as an X.509 certificate
     * fingerprint rather than a raw host public key.
     */
    const val X509 = "x509"

    /** True when this pin is an X.509 certificate fingerprint rather than an SSH host key. */
    fun isCertificate(k: KnownHost): Boolean = k.keyType == X509

    /** What kind of pin [k] is, for lists: "X.509 certificate" or the host key's type. */
    fun kindLabel(k: KnownHost): String = if (isCertificate(k)) "X.509 certificate" else k.keyType

    /**
     * OpenSSH `SHA256:<base64 unpadded>` fingerprint of a wire key blob or a
     * certificate DER blob (SHA-256 of those bytes).
     */
    fun fingerprint(blob: ByteArray): String {
        // SHA-256 always yields 32 bytes, so the unpadded base64 after the prefix is always 43
        // characters.
        val digest = MessageDigest.getInstance("SHA-256").digest(blob)
        return "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(digest)
    }

    /**
     * The key type the host-key wire blob actually carries — the leading
     * length-prefixed (`uint32` big-endian) type string — or null if the blob
     * is malformed or the type is longer than 64 bytes.
     */
    fun keyTypeOf(blob: ByteArray): String? {
        if (blob.size < 4) return null
        // The first four bytes form a big-endian 32-bit length. For example, 00 00 00 0B gives 11,
        // the length of a type string such as ssh-ed25519.
        val len = ((blob[0].toInt() and 0xFF) shl 24) or
            ((blob[1].toInt() and 0xFF) shl 16) or
            ((blob[2].toInt() and 0xFF) shl 8) or
            (blob[3].toInt() and 0xFF)
        // A first byte of 0x80 or more makes len negative as an Int, so the <= 0 test also rejects
        // those. The 64 cap and the size check keep the String constructor from reading past the
        // blob.
        if (len <= 0 || len > 64 || blob.size < 4 + len) return null
        // ISO-8859-1 maps every byte to exactly one char, so any byte sequence decodes without
        // replacement characters.
        return String(blob, 4, len, Charsets.ISO_8859_1)
    }

    /** Split `"[host]:2222"` into `("host", 2222)`; a bare `"host"` gets port 22. */
    fun splitHostPort(token: String): Pair<String, Int> {
        // Only a bracketed host followed by a numeric port matches. Anything else, including an
        // unbracketed host:port, is taken whole as the host on port 22, while [h]:2222 gives (h,
        // 2222).
        val m = Regex("^\\[([^\\]]+)]:(\\d+)$").matchEntire(token)
        return if (m != null) m.groupValues[1] to m.groupValues[2].toInt() else token to 22
    }

    /** Host token for a literal known_hosts entry: bare host on port 22, else `[host]:port`. */
    fun hostToken(host: String, port: Int): String =
        if (port == 0 || port == 22) host else "[$host]:$port"

    /** True if a `|1|<salt>|<hmac>` hashed entry matches [host]/[port]. */
    fun hashedMatches(entry: String, host: String, port: Int): Boolean {
        // Captures the salt and HMAC as the two pipe-separated base64 fields. Any other shape is
        // not a hashed entry and returns false.
        val m = Regex("^\\|1\\|([^|]+)\\|([^|\\s]+)$").matchEntire(entry) ?: return false
        return try {
            val salt = Base64.getDecoder().decode(m.groupValues[1])
            val expected = Base64.getDecoder().decode(m.groupValues[2])
            val mac = Mac.getInstance("HmacSHA1").apply {
                init(SecretKeySpec(salt, "HmacSHA1"))
            }
            // The host is lowercased and formatted through hostToken exactly as hashHost does.
            // Port 22 or 0 hashes the bare host, and any other port hashes [host]:port.
            val candidate = mac.doFinal(hostToken(host.lowercase(), port).toByteArray(Charsets.UTF_8))
            // MessageDigest.isEqual takes the same time wherever the first differing byte sits.
            MessageDigest.isEqual(candidate, expected)
        } catch (_: Exception) {
            // Bad base64, an empty salt that SecretKeySpec refuses, or a missing HmacSHA1 provider
            // all read as no match rather than an exception.
            false
        }
    }

    /**
     * `|1|<b64 salt>|<b64 hmac-sha1>` for [host]. By default [salt] is 20
     * fresh random bytes. Round-trips through [hashedMatches] by construction.
     */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun hashHost(host: String, port: Int, salt: ByteArray = ByteArray(20).also { SecureRandom().nextBytes(it) }): String {
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(salt, "HmacSHA1")) }
        val hmac = mac.doFinal(hostToken(host.lowercase(), port).toByteArray(Charsets.UTF_8))
        val enc = Base64.getEncoder()
        // With the default 20-byte salt and the 20-byte SHA-1 HMAC, each field encodes to 28
        // padded base64 characters.
        return "|1|${enc.encodeToString(salt)}|${enc.encodeToString(hmac)}"
    }

    /** OpenSSH glob -> regex: `*` any run, `?` any one char, everything else literal. */
    private fun globToRegex(glob: String): Regex {
        val sb = StringBuilder("^")
        // Each non-wildcard char is escaped on its own, so dots, brackets and other regex
        // metacharacters in host names match literally.
        for (c in glob) when (c) {
            '*' -> sb.append(".*")
            '?' -> sb.append('.')
            else -> sb.append(Regex.escape(c.toString()))
        }
        // Anchoring both ends makes the glob cover the whole host, and IGNORE_CASE gives OpenSSH's
        // case-insensitive host compare.
        return Regex(sb.append('$').toString(), RegexOption.IGNORE_CASE)
    }

    /**
     * Whether a comma `known_hosts` pattern list (already filtered to the
     * connecting port as `[!]token`, host compared case-insensitively)
     * matches [value]: at least one positive glob and no negated match — a
     * `!`-negation that covers the host excludes it even when another entry
     * is positive.
     */
    fun patternListMatches(patterns: List<String>, value: String): Boolean {
        var positive = false
        for (raw in patterns) {
            if (raw.startsWith("!")) {
                // A negated hit ends the scan at once, so token order does not matter. For [*.lan,
                // !db.lan], the host db.lan fails even though *.lan matched first.
                if (globToRegex(raw.substring(1)).matches(value)) return false
            } else if (globToRegex(raw).matches(value)) {
                positive = true
            }
        }
        // An empty list, or one holding only negations, never matches.
        return positive
    }

    /**
     * Whether stored entry [k] pins [host]/[port]. Hashed entries are exact
     * (HMAC of the `host` or `[host]:port` token). Literal entries may be
     * comma pattern lists with glob (`*`/`?`) and `!`-negation: same-port
     * negated patterns never pin the concrete host, they exclude it.
     * Tokens for other ports are dropped, so a plain positive entry still
     * matches.
     */
    fun matches(k: KnownHost, host: String, port: Int): Boolean {
        val pattern = k.host
        // Hashed entries ignore k.port, because the port is already part of the hashed token.
        if (pattern.startsWith("|1|")) return hashedMatches(pattern, host, port)
        // Any comma, glob or negation sends the entry down the pattern path, even a plain list
        // such as a,b.
        val hasPatternSyntax = pattern.any { it == ',' || it == '*' || it == '?' || it == '!' }
        if (hasPatternSyntax) {
            val tokens = pattern.split(',').map { tok ->
                val negated = tok.startsWith("!")
                val bare = if (negated) tok.substring(1) else tok
                val (tokHost, tokPort) = splitHostPort(bare)
                // Drops tokens for another port. For example, [h]:2222,!h checked on port 22 keeps
                // only !h, which on its own can never match.
                if (tokPort != port) return@map null
                (if (negated) "!" else "") + tokHost
            }.filterNotNull()
            // If every token was dropped, the list is empty and the result is false.
            return patternListMatches(tokens, host)
        }
        // A bracketed literal carries its own port. A bare one uses k.port, where 0 is read as 22.
        val (stored, storedPort) =
            if (pattern.startsWith("[")) splitHostPort(pattern)
            else pattern to (if (k.port == 0) 22 else k.port)
        return storedPort == port && stored.equals(host, ignoreCase = true)
    }

    /**
     * Parse OpenSSH known_hosts text into entries + human-readable warnings.
     * Hashed hosts are stored as-is with port 0; a comma pattern list with
     * `!`-negation or `*`/`?` globs stores the whole token set against port
     * 22 and `matches()` re-parses it at connect; otherwise each host token
     * becomes its own entry. `@`-marker lines, lines with fewer than three
     * fields and malformed keys are skipped with a warning.
     */
    fun parse(text: String): KnownHostsParse {
        val entries = mutableListOf<ParsedKnownHost>()
        val warnings = mutableListOf<String>()
        // Warning line numbers are 1-based indices into this split, so blank and comment lines
        // still count.
        text.split(Regex("\r?\n")).forEachIndexed { i, raw ->
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) return@forEachIndexed
            // Fields are split on runs of whitespace, and anything after the third field, such as
            // a trailing comment, is ignored.
            val f = line.split(Regex("\\s+"))
            val lineNo = i + 1
            // Lines starting with a marker such as @cert-authority or @revoked are reported and
            // skipped whole.
            if (f[0].startsWith("@")) {
                warnings += "Line $lineNo: ${f[0]} entries are not imported."
                return@forEachIndexed
            }
            if (f.size < 3) {
                warnings += "Line $lineNo: not a known_hosts entry."
                return@forEachIndexed
            }
            val hosts = f[0]
            val keyType = f[1]
            val base64 = f[2]
            // Structural check: malformed base64, a too-short blob or one that
            // doesn't lead with the declared key type is rejected.
            val blob = runCatching { Base64.getDecoder().decode(base64) }.getOrNull()
            // keyTypeOf must return exactly the declared type, so an ssh-rsa line whose blob
            // starts with ssh-ed25519 is rejected.
            if (blob == null || blob.size < 8 || keyTypeOf(blob) != keyType) {
                warnings += "Line $lineNo: malformed $keyType key."
                return@forEachIndexed
            }
            val fingerprint = fingerprint(blob)
            if (hosts.startsWith("|1|")) {
                // A hashed host is kept verbatim with port 0, which matches never reads for hashed
                // entries.
                entries += ParsedKnownHost(hosts, 0, keyType, base64, fingerprint)
                return@forEachIndexed
            }
            // Empty tokens left by doubled or trailing commas are dropped.
            val tokens = hosts.split(',').filter { it.isNotEmpty() }
            // Negation or glob: not an exact host. matches() enforces the
            // pattern at connect time, so import verbatim on port 22.
            if (tokens.any { it.startsWith("!") || it.contains('*') || it.contains('?') }) {
                // The entire original field, including tokens for other ports, is stored as one
                // entry.
                entries += ParsedKnownHost(hosts, 22, keyType, base64, fingerprint)
                return@forEachIndexed
            }
            // A plain list a,[b]:2222 yields two entries, (a, 22) and (b, 2222), sharing one key
            // and fingerprint.
            tokens.forEach { token ->
                val (host, port) = splitHostPort(token)
                entries += ParsedKnownHost(host, port, keyType, base64, fingerprint)
            }
        }
        return KnownHostsParse(entries, warnings)
    }

    /**
     * Algorithms to offer for a host whose pinned key type is [keyType],
     * strongest first. An `ssh-rsa` pin also covers the `rsa-sha2-512` and
     * `rsa-sha2-256` signature algorithms, with `ssh-rsa` offered last. All
     * other types map to themselves.
     */
    fun algorithmsForKeyType(keyType: String): List<String> =
        if (keyType == "ssh-rsa") listOf("rsa-sha2-512", "rsa-sha2-256", "ssh-rsa")
        else listOf(keyType)
}
