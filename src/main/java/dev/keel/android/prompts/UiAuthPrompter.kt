/*
 * Turns the SSH core's authentication callbacks into prompts the UI answers. Each callback builds
 * a typed prompt around a fresh deferred answer, publishes it on the shared queue, suspends until
 * the answer completes, and always takes the prompt off the queue afterwards. The UI, or
 * cancelAll, completes the deferreds.
 */
package dev.keel.android.prompts

import dev.keel.core.ssh.AuthPrompter
import dev.keel.core.ssh.CertificateRequest
import dev.keel.core.ssh.HostKeyDecision
import dev.keel.core.ssh.HostKeyRequest
import dev.keel.core.ssh.KeyboardInteractiveAnswer
import dev.keel.core.ssh.KeyboardInteractiveRequest
import dev.keel.core.ssh.SecretAnswer
import dev.keel.core.ssh.SecretRequest
import dev.keel.core.ssh.UsernameRequest
import dev.keel.core.ssh.VariablesRequest
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * In-app [AuthPrompter]. Each auth request becomes a [PendingPrompt] on a queue the UI
 * renders; the calling coroutine suspends until the prompt's answer is completed, either
 * by the UI or by [cancelAll] (which completes it with `null`/`REJECT`).
 */
class UiAuthPrompter : AuthPrompter {

    /**
     * Ids start at 1 and are unique within one instance, even when coroutines ask at the same
     * time. Removal matches on this id, so two prompts with equal content stay distinct.
     */
    private val seq = AtomicLong(1)
    private val _queue = MutableStateFlow<List<PendingPrompt>>(emptyList())
    val queue: StateFlow<List<PendingPrompt>> = _queue.asStateFlow()

    /**
     * The label is read from a PromptContext element in the caller's coroutine context. It is null
     * when the caller set none.
     */
    private suspend fun label(): String? = coroutineContext[PromptContext.Key]?.label

    private suspend fun <T> ask(make: (Long, String?, CompletableDeferred<T>) -> PendingPrompt): T {
        val d = CompletableDeferred<T>()
        val prompt = make(seq.getAndIncrement(), label(), d)
        // update retries its compare-and-set, so prompts added or removed at the same moment are
        // not lost.
        _queue.update { it + prompt }
        try {
            return d.await()
        } finally {
            // This runs whether the answer completed or await threw, for example when the caller
            // is cancelled. Either way no stale prompt stays visible.
            _queue.update { list -> list.filterNot { it.id == prompt.id } }
        }
    }

    override suspend fun confirmHostKey(req: HostKeyRequest): HostKeyDecision =
        ask { id, lbl, d -> PendingPrompt.HostKey(id, lbl, req, d) }

    /**
     * Any decision other than REJECT counts as acceptance.
     */
    override suspend fun confirmCertificate(req: CertificateRequest): Boolean =
        decideCertificate(req) != HostKeyDecision.REJECT

    override suspend fun decideCertificate(req: CertificateRequest): HostKeyDecision =
        ask { id, lbl, d -> PendingPrompt.Certificate(id, lbl, req, d) }

    /**
     * Passwords and passphrases share one prompt type and differ only in this flag.
     */
    override suspend fun password(req: SecretRequest): SecretAnswer? =
        ask { id, lbl, d -> PendingPrompt.Secret(id, lbl, passphrase = false, req, d) }

    override suspend fun passphrase(req: SecretRequest): SecretAnswer? =
        ask { id, lbl, d -> PendingPrompt.Secret(id, lbl, passphrase = true, req, d) }

    override suspend fun keyboardInteractive(req: KeyboardInteractiveRequest): KeyboardInteractiveAnswer? =
        ask { id, lbl, d -> PendingPrompt.Interactive(id, lbl, req, d) }

    override suspend fun username(req: UsernameRequest): String? =
        ask { id, lbl, d -> PendingPrompt.Username(id, lbl, req, d) }

    override suspend fun variables(req: VariablesRequest): Map<String, String>? =
        ask { id, lbl, d -> PendingPrompt.Variables(id, lbl, req, d) }

    /** Decline/dismiss every outstanding prompt (fail closed). */
    fun cancelAll() {
        // This walks the snapshot taken at call time, so a prompt queued afterwards is not
        // completed here. Calling complete on an already-answered deferred has no effect, so a
        // prompt the UI has just answered keeps its answer.
        _queue.value.forEach { p ->
            when (p) {
                is PendingPrompt.HostKey -> p.answer.complete(HostKeyDecision.REJECT)
                is PendingPrompt.Certificate -> p.answer.complete(HostKeyDecision.REJECT)
                is PendingPrompt.Secret -> p.answer.complete(null)
                is PendingPrompt.Interactive -> p.answer.complete(null)
                is PendingPrompt.Username -> p.answer.complete(null)
                is PendingPrompt.Variables -> p.answer.complete(null)
            }
        }
    }
}
