/*
 * Delegates a remote copy entirely to Archives.stoppableCp, passing the command runner, paths,
 * files and onPid through unchanged.
 */
package dev.keel.core.sftp

import dev.keel.core.ssh.ExecResult

private suspend fun copyIntoRetry(
    exec: suspend (String, (Boolean, String) -> Unit) -> ExecResult,
    path: String,
    to: String,
    files: RemoteFiles,
    onPid: (String) -> Unit,
): ExecResult = Archives.stoppableCp(exec, path, to, files, onPid)
