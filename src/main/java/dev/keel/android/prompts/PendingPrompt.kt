/*
 * Models each question an SSH session can ask the user as one variant of a closed set, pairing a
 * request type from the core SSH layer with a CompletableDeferred. The asking side waits on that
 * deferred until the UI completes it. Secret, Username, Interactive and Variables use nullable
 * answer types, so null is a valid completion for them. HostKey and Certificate can only be
 * completed with a HostKeyDecision.
 */
package dev.keel.android.prompts

import dev.keel.core.ssh.CertificateRequest
import dev.keel.core.ssh.HostKeyDecision
import dev.keel.core.ssh.HostKeyRequest
import dev.keel.core.ssh.KeyboardInteractiveAnswer
import dev.keel.core.ssh.KeyboardInteractiveRequest
import dev.keel.core.ssh.SecretAnswer
import dev.keel.core.ssh.SecretRequest
import dev.keel.core.ssh.UsernameRequest
import dev.keel.core.ssh.VariablesRequest
import kotlinx.coroutines.CompletableDeferred

/**
 * One pending question the UI must answer. Each variant carries a `CompletableDeferred` that the UI
 * resolves. [context] labels the session that asked.
 */
sealed interface PendingPrompt {
    val id: Long
    val context: String?

    data class HostKey(
        override val id: Long,
        override val context: String?,
        val request: HostKeyRequest,
        val answer: CompletableDeferred<HostKeyDecision>,
    ) : PendingPrompt

    /**
     * Completes with the same HostKeyDecision type as HostKey, so one decision handler can answer
     * both.
     */
    data class Certificate(
        override val id: Long,
        override val context: String?,
        val request: CertificateRequest,
        val answer: CompletableDeferred<HostKeyDecision>,
    ) : PendingPrompt

    data class Secret(
        override val id: Long,
        override val context: String?,
        val passphrase: Boolean,
        val request: SecretRequest,
        val answer: CompletableDeferred<SecretAnswer?>,
    ) : PendingPrompt

    data class Username(
        override val id: Long,
        override val context: String?,
        val request: UsernameRequest,
        val answer: CompletableDeferred<String?>,
    ) : PendingPrompt

    data class Interactive(
        override val id: Long,
        override val context: String?,
        val request: KeyboardInteractiveRequest,
        val answer: CompletableDeferred<KeyboardInteractiveAnswer?>,
    ) : PendingPrompt

    /**
     * A null completion is distinct from an empty map, so "no answer" and "no values" stay
     * separate.
     */
    data class Variables(
        override val id: Long,
        override val context: String?,
        val request: VariablesRequest,
        val answer: CompletableDeferred<Map<String, String>?>,
    ) : PendingPrompt
}
