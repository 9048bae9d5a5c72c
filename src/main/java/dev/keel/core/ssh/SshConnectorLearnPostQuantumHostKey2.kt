/*
 * A host key verifier that only captures the key offered during the handshake into an
 * AtomicReference the caller shares, so the caller can read it after the attempt.
 */
package dev.keel.core.ssh

import net.schmizz.sshj.transport.verification.HostKeyVerifier
import java.security.PublicKey
import java.util.concurrent.atomic.AtomicReference

/** Records the host key the server offers and rejects it, reporting [name] as the only known
  * host key algorithm. */
private class LearnPostQuantumHostKey(
    private val offered: AtomicReference<PublicKey?>,
    private val name: String,
) : HostKeyVerifier {
    override fun findExistingAlgorithms(hostname: String?, port: Int): List<String> = listOf(name)
    override fun verify(hostname: String?, port: Int, key: PublicKey): Boolean {
        // The key is stored before rejecting, so it stays readable even though the handshake then
        // fails.
        offered.set(key)
        return false // reject the key; it is only recorded here
    }
}
