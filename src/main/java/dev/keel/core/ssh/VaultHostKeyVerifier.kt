/*
 * Checks the host key an SSH server offers during key exchange against the vault's stored known
 * hosts for this host and port. findExistingAlgorithms tells SSHJ which key algorithms the trusted
 * entries use, and verify passes the offered key to verifyKey. verifyKey accepts a trusted key;
 * otherwise it either records a refusal or asks the user and may save the new key. The results are
 * published through the volatile accepted and failure fields, which are written on the SSHJ
 * thread.
 */
package dev.keel.core.ssh

import dev.keel.core.HostKeyException
import dev.keel.core.keys.KnownHosts
import dev.keel.core.model.KnownHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import net.schmizz.sshj.common.DisconnectReason
import net.schmizz.sshj.transport.TransportException
import net.schmizz.sshj.transport.verification.HostKeyVerifier
import java.security.PublicKey
import java.util.Base64

/**
 * SSH server host-key verifier checked against the vault's known-host list. A key that is already
 * trusted is accepted silently; an unknown or changed key is either confirmed by the user through
 * [prompter] (when [interactive]) or rejected, with a [HostKeyException] recorded in [failure].
 */
internal class VaultHostKeyVerifier(
    private val host: String,
    private val port: Int,
    private val vaultId: String?,
    private val directory: ConnectionDirectory,
    private val prompter: AuthPrompter,
    private val interactive: Boolean,
    private val promptScope: CoroutineScope,
    private val deadline: () -> PausableDeadline?,
) : HostKeyVerifier {

    /**
     * Holds the last key this verifier accepted, so a later verify of the same key returns true
     * without another lookup or prompt.
     */
    @Volatile
    var accepted: HostKeyInfo? = null
        private set

    /**
     * Set only when a key is refused; a later acceptance does not reset it.
     */
    @Volatile
    var failure: HostKeyException? = null
        private set

    /** Trusted (non-deleted, non-certificate) host keys for this host; empty if the lookup fails. */
    private fun known(): List<KnownHost> = runCatching {
        // The check is written as != true so that a null deleted flag counts as not deleted.
        directory.knownHostsFor(host, port, vaultId).filter { it.deleted != true && !KnownHosts.isCertificate(it) }
    }.getOrDefault(emptyList())

    /**
     * VirtualMachineError is rethrown first because it is itself an Error and the next clause
     * would otherwise wrap it. Lookup exceptions never reach here, because known() turns them into
     * an empty list, which yields no algorithms.
     */
    override fun findExistingAlgorithms(hostname: String?, port: Int): List<String> = try {
        known().flatMap { KnownHosts.algorithmsForKeyType(it.keyType) }.distinct()
    } catch (e: VirtualMachineError) {
        throw e
    } catch (e: Error) {
        throw TransportException(
            DisconnectReason.KEY_EXCHANGE_FAILED,
            "Host key lookup failed on this device (${e.javaClass.simpleName}: ${e.message ?: "no details"})",
            e,
        )
    }

    /**
     * This uses the same Error handling as findExistingAlgorithms, so a non-fatal Error ends key
     * exchange as KEY_EXCHANGE_FAILED.
     */
    override fun verify(hostname: String?, port: Int, key: PublicKey): Boolean = try {
        verifyKey(key)
    } catch (e: VirtualMachineError) {
        throw e
    } catch (e: Error) {
        throw TransportException(
            DisconnectReason.KEY_EXCHANGE_FAILED,
            "Host key verification failed on this device (${e.javaClass.simpleName}: ${e.message ?: "no details"})",
            e,
        )
    }

    private fun verifyKey(key: PublicKey): Boolean {
        val info = HostKeyInfo.of(key)
        // Keys are compared as Base64 publicKey strings, the same form that is decoded for the
        // weak-key check.
        if (accepted?.publicKey == info.publicKey) return true

        val knownHosts = known()

        // The offered key itself is already trusted.
        val exactTrusted = knownHosts.any { it.publicKey == info.publicKey }
        // A trusted key of the same type that differs from the offered one.
        var prev = knownHosts.firstOrNull { it.keyType == info.keyType && it.publicKey != info.publicKey }
        // A key counts as trusted only when no other key of the same type is stored. For example,
        // with ed25519 keys A and B saved, offering A makes B the prev key and leads to the
        // changed-key path.
        if (exactTrusted && prev == null) {
            accepted = info
            return true
        }
        if (prev == null) {
            // Falling back to any trusted entry means a host known only by another key type is
            // still treated as changed. For example, a stored RSA key with an offered ed25519 key
            // leads to the changed-key path.
            prev = knownHosts.firstOrNull { it.keyType == info.keyType } ?: knownHosts.firstOrNull()
        }
        val changed = prev != null
        val port = this.port
        // For example, port 22 gives "host" and port 2222 gives "host:2222".
        val where = this.host + if (port == 22) "" else ":$port"

        // An unknown key or a changed key requires user confirmation.
        failure = if (!interactive) {
            val code = if (changed) "HOST_KEY_CHANGED" else "HOST_KEY_UNKNOWN"
            val head = if (changed) {
                "The host key for $where has changed. Reconnect manually to review it."
            } else {
                "The host key for $where isn't trusted yet. " +
                    "Connect manually once to review it."
            }
            HostKeyException(code, head)
        } else {
            // Prompt the user on the SSHJ io thread: block here until a UI-scoped prompt resolves.
            // Use the changed-host prompt when a key for this host is already trusted, otherwise a
            // first-connection trust prompt.
            val title = if (changed) "Host key for $where changed" else "Trust $where?"
            val warning = runCatching {
                // If the decode fails or there is nothing to warn about, the result is null and
                // the message gets no extra paragraph.
                WeakCrypto.weakHostKeyWarning(Base64.getDecoder().decode(info.publicKey))
            }.getOrNull()
            val message = if (changed) {
                "The server presented a different key than the one saved in your vault. Someone " +
                    "could be intercepting the connection. Only continue if you know the server's " +
                    "key was replaced."
            } else {
                "This is the first connection to $where. Compare the fingerprint with the one " +
                    "your server administrator gave you before continuing."
            } + (warning?.let { "\n\n$it" } ?: "")
            val request = HostKeyRequest(
                host = this.host, port = port, keyType = info.keyType,
                fingerprint = info.fingerprint,
                changed = changed, previousFingerprint = prev?.fingerprint,
                title = title, message = message,
            )
            // The connection deadline is paused while the user decides.
            val r = runCatching {
                // Any failure while prompting, including cancellation of promptScope, becomes
                // REJECT. The resume call on the next line sits outside runCatching, so it runs
                // even when the prompt fails.
                deadline()?.pause()
                runBlocking { promptScope.async { prompter.confirmHostKey(request) }.await() }
            }.getOrDefault(HostKeyDecision.REJECT)
            deadline()?.resume()
            if (r == HostKeyDecision.REJECT) {
                val code = if (changed) "HOST_KEY_CHANGED" else "HOST_KEY_REJECTED"
                val head = if (changed) {
                    "Connection to $where stopped: the host key changed and was not accepted."
                } else {
                    "Connection to $where stopped: the host key was not accepted."
                }
                HostKeyException(code, head)
            } else {
                // Save on user confirmation. If a previous key exists for the same type, update it;
                // otherwise add a new trusted host.
                if (r == HostKeyDecision.ACCEPT_AND_SAVE) {
                    // prev may be a fallback entry of a different type, so it is replaced only
                    // when its type matches. copy keeps prev's other fields.
                    val stored = if (prev != null && prev.keyType == info.keyType) {
                        prev.copy(publicKey = info.publicKey, fingerprint = info.fingerprint)
                    } else {
                        KnownHost(vaultId = vaultId ?: "", host = this.host, port = this.port, keyType = info.keyType,
                            publicKey = info.publicKey, fingerprint = info.fingerprint)
                    }
                    // A failed save is ignored, and the connection still proceeds.
                    runCatching { runBlocking { directory.saveKnownHost(stored) } }
                }
                accepted = info
                return true
            }
        }
        // This is reached only after a refusal, and failure then holds the reason.
        return false
    }
}
