/*
 * Sends a shell kill for the given pid through the supplied runner, with no output callback.
 */
package dev.keel.android.feature.sftp

import dev.keel.core.ssh.ExecResult

/** Interrupt a remote process; failures are ignored. */
internal suspend fun stopWorking(run: suspend (String, ((Boolean, String) -> Unit)?) -> ExecResult, pid: String) {
    runCatching { run("kill $pid 2>/dev/null || true", null) }
}
