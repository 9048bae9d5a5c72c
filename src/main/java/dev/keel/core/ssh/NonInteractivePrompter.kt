/*
 * Answers every prompt without waiting on anyone, so a connection that would need a person ends
 * instead of stalling.
 */
package dev.keel.core.ssh

/**
 * A prompter for connections that must fail rather than ever ask a person.
 *
 * It rejects host keys that need confirming and supplies no password, passphrase or
 * keyboard-interactive answers; everything else keeps the [AuthPrompter] defaults.
 */
internal object NonInteractivePrompter : AuthPrompter {
    /**
     * Every host key that reaches confirmation is turned down immediately.
     */
    override suspend fun confirmHostKey(req: HostKeyRequest) = HostKeyDecision.REJECT
    override suspend fun password(req: SecretRequest): SecretAnswer? = null
    override suspend fun keyboardInteractive(req: KeyboardInteractiveRequest): KeyboardInteractiveAnswer? = null
    override suspend fun passphrase(req: SecretRequest): SecretAnswer? = null
}
