/*
 * Runs a job while a child coroutine reports the remote file's size, and stops that watcher
 * however the job ends.
 */
package dev.keel.core.sftp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Запускает [watchGrowthLoop] параллельно с [work] и гасит его при завершении [work] — хоть
 * нормальном, хоть по исключению.
 */
internal suspend fun <R> CoroutineScope.watchGrowthScope(
    work: suspend () -> R,
    everyMs: Long,
    files: RemoteFiles,
    path: String,
    onSize: (Long) -> Unit,
): R {
    val watcher = launch { watchGrowthLoop(everyMs, files, path, onSize) }
    return try {
        work()
    } finally {
        // Without this cancel, the endless watcher would keep the receiver scope from ever
        // completing.
        watcher.cancel()
    }
}
