/*
 * Supplies daemon threads for blocking socket work, so none of them keeps the JVM alive at exit.
 */
package dev.keel.core.ssh

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Keel's transport thread pool: a cached pool of numbered daemon threads for blocking socket work.
 */
object KeelIo {
    private val threadCount = AtomicInteger()

    /**
     * Idle threads are reused and new ones are created on demand, numbered keel-io-1, keel-io-2
     * and so on.
     */
    val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "keel-io-${threadCount.incrementAndGet()}").apply { isDaemon = true }
    }

    /**
     * Start a long-lived daemon thread running [body], outside the shared pool.
     */
    fun thread(name: String, body: () -> Unit): Thread =
        Thread({ body() }, name).apply { isDaemon = true; start() }
}
