/*
 * Decides which SSH algorithms and keys count as weak and builds the messages shown about them.
 * `isSha1Algorithm` classifies algorithm names, and `offer` uses it to strip SHA-1 and MD5 entries
 * from an offered list unless the host allows them. Key strength is judged in two ways:
 * `isWeakKey` and `weakKeyNote` use a reported type and bit count, while `publicKeyBits` and
 * `weakHostKeyWarning` parse a raw public key blob. Nothing holds state, so the methods can be
 * called in any order.
 */
package dev.keel.core.ssh

import dev.keel.core.KeelException

/**
 * Policy for keys and algorithms Keel will not use out of the box.
 *
 * - **RSA/DSA keys under 2048 bits.** They still work, but they are flagged
 *   with a warning, for user keys and for host keys alike.
 *
 * - **SHA-1.** The methods built on it (and on MD5), such as `ssh-rsa`,
 *   `ssh-dss` and the `v0` RSA/DSA certificates, are left out of the offered
 *   lists unless the host allows them.
 */
object WeakCrypto {

    /** Below this RSA modulus / DSA prime size a public key is weak. */
    const val MIN_STRONG_BITS = 2048

    const val PQ_KEY_NEEDS =
        "This server doesn’t accept post-quantum keys (ssh-mldsa44-ed25519): " +
            "it needs OpenSSH 10.6 or later."

    const val PQ_KEY_INSTEAD =
        "Update the server, or until then use an RSA key of 3072 bits or more for it."

    /**
     * This name is interpolated into SHA1_SIGNATURE_HINT, while `offer` and `sha1Needed` write the
     * switch's name out inline.
     */
    const val SHA1_SWITCH = "“Allow SHA-1 (old servers)”"

    private val CERT_V0 = Regex("""^ssh-(rsa|dss)-cert-v0[01]@openssh\.com$""")
    private val SHA1_PART = Regex("""(^|-)(sha1|md5)(-|@|$)""")

    /** Whether an algorithm name means SHA-1 (or MD5). */
    fun isSha1Algorithm(name: String): Boolean =
        name == "ssh-rsa" || name == "ssh-dss" || CERT_V0.matches(name) ||
            // A "sha1"/"md5" as its own dash/@-delimited part (rsa-sha1-2048@ssh.com,
            // hmac-sha1-etm@…) — not inside "sha1024" or similar.
            SHA1_PART.containsMatchIn(name)

    /**
     * Filter an offered algorithm list down to the default policy unless
     * SHA-1 is [allowed]. [name] extracts the algorithm name from an entry.
     * Returns the list unchanged when SHA-1 is allowed. Throws
     * [KeelException] if filtering would leave an empty list, with a message
     * naming the switch.
     */
    fun <T> offer(kind: String, list: List<T>, allowed: Boolean, name: (T) -> String): List<T> {
        // When SHA-1 is allowed, the same list instance comes back, with no filtering and no empty
        // check.
        if (allowed) return list
        val kept = list.filterNot { isSha1Algorithm(name(it)) }
        // An empty input is returned empty, not rejected; only a list that the filter empties
        // throws. For example, ["ssh-rsa", "ssh-dss"] throws, and [] returns [].
        if (list.isNotEmpty() && kept.isEmpty()) {
            throw KeelException(
                "CONFIG",
                "This host’s $kind list has only SHA-1 methods, which Keel " +
                    "doesn’t use unless you allow them. Turn on “Allow SHA-1 (old " +
                    "servers)” in the host’s Algorithms settings, or add a current " +
                    "method to the list.",
            )
        }
        // The kept entries stay in the order of the input list, so the preference order is
        // preserved.
        return kept
    }

    /** Message for a server that shares no method with Keel because the
     *  methods it needs are SHA-1 ones. */
    fun sha1Needed(where: String): String =
        "Keel and $where have no SSH method in common. The server is old enough " +
            "to offer only SHA-1 methods for part of the connection, which Keel " +
            "leaves off because SHA-1 is broken. If you must connect, turn on " +
            "“Allow SHA-1 (old servers)” in the host’s Algorithms settings; " +
            "updating the server is the better fix."

    private const val WHERE = "the host’s Algorithms settings"

    const val SHA1_SIGNATURE_HINT =
        "If this server only accepts RSA keys with SHA-1 signatures, which Keel " +
            "leaves off, use a different key type or turn on $SHA1_SWITCH in $WHERE."

    /**
     * True when the server names its signature algorithms and
     * `ssh-mldsa44-ed25519` is not among them. A missing or empty list says
     * nothing.
     */
    fun refusesPqKeys(serverSigAlgs: List<String>?): Boolean =
        !serverSigAlgs.isNullOrEmpty() && !serverSigAlgs.contains("ssh-mldsa44-ed25519")

    /**
     * Is a weak key worth surfacing? Unknown bits say nothing — we can't
     * accuse a key we can't measure.
     */
    fun isWeakKey(type: String?, bits: Int?): Boolean {
        // A null type becomes "", which matches no kind below, so the result is false.
        val t = (type ?: "").lowercase()
        val b = bits ?: return false
        // Zero or negative counts are treated as unmeasurable, like null, and exactly 2048 is
        // strong. For example, ("ssh-rsa", 1024) is weak, while ("ssh-rsa", 2048) and ("ssh-rsa",
        // 0) are not.
        if (b < 1 || b >= MIN_STRONG_BITS) return false
        // ECDSA sizes such as 256 or 384 sit far below 2048, so ECDSA types are ruled out here
        // whatever else the name contains.
        if (t.contains("ecdsa")) return false
        // Only RSA and DSA count: any type containing "rsa" or "dss", or exactly "dsa". Types such
        // as ed25519 fall through to false.
        return t.contains("rsa") || t.contains("dss") || t == "dsa"
    }

    /** The warning for a user key, or null when it's fine (or unmeasurable). */
    fun weakKeyNote(type: String?, bits: Int?, label: String? = null): String? {
        if (!isWeakKey(type, bits)) return null
        val t = (type ?: "").lowercase()
        // A type that passed isWeakKey without containing "rsa" must have matched "dss" or "dsa",
        // so it is labelled DSA.
        val kind = if (t.contains("rsa")) "RSA" else "DSA"
        val who = if (label == null) "This key" else "“$label”"
        return "$who is ${bits}-bit $kind, which is too small to rely on: " +
            "attacks on keys this size are practical for a well-funded attacker " +
            "and keep getting cheaper. It still works. Replace it with a " +
            "post-quantum key (ML-DSA-44 + Ed25519) where the server runs " +
            "OpenSSH 10.6 or later, or RSA of 3072 bits or more where it " +
            "doesn’t, and remove it from your servers."
    }

    /** Key kind and size of an SSH public key blob, or null when it is not
     *  RSA/DSA or cannot be read. */
    fun publicKeyBits(blob: ByteArray): Pair<String, Int>? {
        return try {
            // ByteBuffer is big-endian by default, which matches the SSH wire layout of a 4-byte
            // length followed by that many bytes.
            val buf = java.nio.ByteBuffer.wrap(blob)
            fun next(): ByteArray {
                val n = buf.int
                // Rejects negative or overlong lengths. The IllegalArgumentException from require,
                // like a BufferUnderflowException from a short read, is caught below and turned
                // into null.
                require(n in 0..buf.remaining())
                val out = ByteArray(n); buf.get(out); return out
            }
            // ISO-8859-1 maps every byte to one char, so any bytes decode without error before
            // being compared.
            val type = String(next(), Charsets.ISO_8859_1)
            when (type) {
                "ssh-rsa" -> {
                    // An RSA blob holds the type, then the exponent e, then the modulus n. The
                    // exponent is skipped, and the modulus length is the key size. The signum 1
                    // keeps a leading zero byte from counting, so 257 bytes starting 00 80 give
                    // 2048.
                    next() // e
                    "RSA" to java.math.BigInteger(1, next()).bitLength()
                }
                "ssh-dss" -> {
                    "DSA" to java.math.BigInteger(1, next()).bitLength()
                }
                else -> null
            }
        } catch (e: Exception) {
            // An unreadable blob gives the same null as an unsupported key type.
            null
        }
    }

    /** An RSA/DSA host key under 2048 bits is weak, stated against the key
     *  actually presented. */
    fun weakHostKeyWarning(blob: ByteArray): String? {
        // Ed25519, ECDSA, post-quantum or unreadable host keys yield no warning.
        val (kind, bits) = publicKeyBits(blob) ?: return null
        if (bits >= MIN_STRONG_BITS) return null
        return "This server’s host key is ${bits}-bit $kind, which is too " +
            "small to rely on: attacks on keys this size are practical for a " +
            "well-funded attacker and keep getting cheaper. Ask the server’s " +
            "administrator to replace it with an ML-DSA-44 + Ed25519 host key " +
            "(OpenSSH 10.6 or later), or RSA of 3072 bits or more."
    }
}
