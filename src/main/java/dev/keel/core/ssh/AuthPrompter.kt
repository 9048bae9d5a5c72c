/*
 * The prompt contract between the connection core and whoever answers for the user: host keys,
 * server certificates, passwords, passphrases, keyboard-interactive rounds, usernames, snippet
 * variables and shared-vault settings. Every answer may be "no" (null or REJECT), which the
 * callers treat as a refusal.
 */
package dev.keel.core.ssh

/**
 * Asks the user during a connection. The members a non-interactive prompter leaves alone refuse
 * by default, so a connection that would need a person fails closed.
 */
interface AuthPrompter {
    /** Decide on an unknown or changed SSH host key. */
    suspend fun confirmHostKey(req: HostKeyRequest): HostKeyDecision

    /** Whether to accept a server certificate that needs approval. */
    suspend fun confirmCertificate(req: CertificateRequest): Boolean =
        decideCertificate(req) != HostKeyDecision.REJECT

    /** Decide on a server certificate: reject, accept once, or accept and save. */
    suspend fun decideCertificate(req: CertificateRequest): HostKeyDecision = HostKeyDecision.REJECT

    /** A password, or null when the user cancels. */
    suspend fun password(req: SecretRequest): SecretAnswer?

    /** A private key's passphrase, or null when the user skips the key. */
    suspend fun passphrase(req: SecretRequest): SecretAnswer?

    /** Answers to one keyboard-interactive round, or null to cancel. */
    suspend fun keyboardInteractive(req: KeyboardInteractiveRequest): KeyboardInteractiveAnswer?

    /** The username to sign in with, or null when none is given. */
    suspend fun username(req: UsernameRequest): String? = null

    /** Values for a snippet's variables, by name, or null to cancel the run. */
    suspend fun variables(req: VariablesRequest): Map<String, String>? = null

    /** Whether to allow shared-vault settings that act on this device. */
    suspend fun confirmTrust(req: TrustRequest): Boolean = false
}
