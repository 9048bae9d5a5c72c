/*
 * Summarizes a server host key as text: its key type, its encoded blob in base64, and a
 * fingerprint of that blob.
 */
package dev.keel.core.ssh

import dev.keel.core.keys.KnownHosts
import java.security.PublicKey
import java.util.Base64

data class HostKeyInfo(val keyType: String, val publicKey: String, val fingerprint: String) {
    companion object {
        /** Describe a server host key by its type, base64 blob and fingerprint. */
        fun of(key: PublicKey): HostKeyInfo {
            // All three fields come from this one blob, and a type that cannot be recognized
            // becomes "unknown".
            val blob = hostKeyBlob(key)
            return HostKeyInfo(
                keyType = KnownHosts.keyTypeOf(blob) ?: "unknown",
                publicKey = Base64.getEncoder().encodeToString(blob),
                fingerprint = KnownHosts.fingerprint(blob),
            )
        }
    }
}
