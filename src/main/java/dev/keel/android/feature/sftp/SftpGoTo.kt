/*
 * Resolves a typed path against the current folder and a home directory, stats it on the server,
 * then opens that folder or the file's parent through the model; failures come back as messages.
 */
package dev.keel.android.feature.sftp

import dev.keel.core.sftp.RemoteFiles
import java.util.concurrent.CancellationException

/**
 * Jump to a typed absolute (or `~`-relative) path. A path with nothing on the server is reported
 * through [onError] and we stay put; a file opens its parent folder. [onOk] runs once the target exists.
 */
internal suspend fun goTo(
    typed: String,
    files: RemoteFiles,
    model: SftpViewModel,
    onError: (String) -> Unit,
    onOk: () -> Unit,
) {
    try {
        val trimmed = typed.trim()
        // `~` paths resolve against the server's home; others use the cached one.
        val home = if (trimmed.startsWith("~")) files.home() else model._state.value.home
        val target = goToPath(typed, model._state.value.path, home)
        val info = files.stat(target)
        if (info == null) {
            onError("There's no folder at $target.")
            return
        }
        onOk()
        val dir = if (info.isDirectory) target else {
            // A file directly under root, such as /notes.txt, leaves an empty prefix, so it maps
            // to /.
            target.substringBeforeLast('/').ifEmpty { "/" }
        }
        model.open(dir)
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine stops instead of reporting an error.
        if (e is CancellationException) throw e
        onError(e.message ?: "Couldn't open that folder.")
    }
}
