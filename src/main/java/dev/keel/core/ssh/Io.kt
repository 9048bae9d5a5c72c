/*
 * Bridges blocking sshj work into coroutines and turns key-exchange errors into transport
 * exceptions. blockingCall hands a task to the KeelIo pool and resumes the coroutine with its
 * result or its exception. onTransportThread wraps the exchange steps that HybridKex calls.
 */
package dev.keel.core.ssh

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import net.schmizz.sshj.common.DisconnectReason
import net.schmizz.sshj.transport.TransportException

/**
 * Suspend wrapper for sshj's blocking calls.
 *
 * Runs [block] on the shared IO pool and runs [onCancel] (data channel close, …) the moment the
 * calling coroutine is cancelled, then cancels the worker's task.
 */
internal suspend fun <T> blockingCall(onCancel: () -> Unit = {}, block: () -> T): T =
    suspendCancellableCoroutine { cont ->
        val fut = KeelIo.executor.submit(Runnable {
            try {
                // Exceptions from block, Errors included, resume the coroutine as failures instead
                // of dying on the worker thread.
                cont.resume(block())
            } catch (e: Throwable) {
                cont.resumeWithException(e)
            }
        })
        // A failure in onCancel is ignored; the worker's task is cancelled either way.
        cont.invokeOnCancellation { runCatching { onCancel() }; fut.cancel(true) }
    }

/**
 * Run a key-exchange step and carry any `java.lang.Error` it throws out as a
 * [TransportException] whose message names [what] and the original error.
 */
internal inline fun <T> onTransportThread(what: String, block: () -> T): T = try {
    block()
} catch (e: VirtualMachineError) {
    // Out-of-memory and stack-overflow errors propagate untouched.
    throw e
} catch (e: Error) {
    // The original Error stays attached as the cause.
    throw TransportException(
        DisconnectReason.KEY_EXCHANGE_FAILED,
        "$what failed on this device (${e.javaClass.simpleName}: ${e.message ?: "no details"})",
        e,
    )
}
