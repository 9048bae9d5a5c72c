/*
 * Polls a remote file's size in an endless loop that ends only through coroutine cancellation.
 */
package dev.keel.core.sftp

import kotlinx.coroutines.delay

/**
 * Раз в [everyMs] запрашивает stat файла по [path] и передаёт его размер в [onSize]. На фейле stat — пропускаем тик.
 */
internal suspend fun watchGrowthLoop(
    everyMs: Long,
    files: RemoteFiles,
    path: String,
    onSize: (Long) -> Unit,
) {
    while (true) {
        delay(everyMs)
        // A thrown exception, a null stat or a null size skips this tick.
        val size = runCatching { files.stat(path)?.size }.getOrNull() ?: continue
        onSize(size)
    }
}
