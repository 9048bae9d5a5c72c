/*
 * known_hosts rules: a file's hashed, plain, bracketed-port and pattern lines read into entries,
 * bad lines reported; stored entries (hashed and plain) matched to the host being connected to.
 */
package dev.keel.core.keys

import dev.keel.core.model.KnownHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class KnownHostsTest {
    private val key = SshKeys.generate(KeyType.ED25519).publicKey.split(' ')
    private val b64 = key[1]

    @Test
    fun parseReadsEachKindOfLine() {
        val hashed = KnownHosts.hashHost("db.lan", 22)
        val text = """
            # a comment
            $hashed ssh-ed25519 $b64
            web,[web]:2222 ssh-ed25519 $b64 trailing comment
            *.lan,!db.lan ssh-ed25519 $b64
            @cert-authority *.corp ssh-ed25519 $b64
            liar ssh-rsa $b64
            short
        """.trimIndent()
        val p = KnownHosts.parse(text)
        assertEquals(
            listOf(hashed to 0, "web" to 22, "web" to 2222, "*.lan,!db.lan" to 22),
            p.entries.map { it.host to it.port },
        )
        assertTrue(p.entries.all { it.keyType == "ssh-ed25519" && it.publicKey == b64 })
        assertEquals(SshKeys.parsePublicKey(key.joinToString(" ")).fingerprint, p.entries[0].fingerprint)
        assertEquals(
            listOf(
                "Line 5: @cert-authority entries are not imported.",
                "Line 6: malformed ssh-rsa key.",
                "Line 7: not a known_hosts entry.",
            ),
            p.warnings,
        )
    }

    @Test
    fun storedEntriesMatchTheHostBeingConnectedTo() {
        fun kh(host: String, port: Int = 22) = KnownHost(host = host, port = port, keyType = "ssh-ed25519", publicKey = b64)
        // Hashed: the HMAC covers host and port, and the host compares without case.
        val hashed = kh(KnownHosts.hashHost("db.lan", 2222), 0)
        assertTrue(KnownHosts.matches(hashed, "DB.lan", 2222))
        assertFalse(KnownHosts.matches(hashed, "db.lan", 22))
        assertFalse(KnownHosts.matches(hashed, "web.lan", 2222))
        // Plain: exact host and port, 0 read as 22.
        assertTrue(KnownHosts.matches(kh("web", 0), "WEB", 22))
        assertFalse(KnownHosts.matches(kh("web", 2222), "web", 22))
        assertTrue(KnownHosts.matches(kh("[web]:2222"), "web", 2222))
        // Patterns: a negation excludes a host another glob covers.
        val pattern = kh("*.lan,!db.lan")
        assertTrue(KnownHosts.matches(pattern, "x.lan", 22))
        assertFalse(KnownHosts.matches(pattern, "db.lan", 22))
        assertFalse(KnownHosts.matches(pattern, "x.lan", 2222))
    }
}
