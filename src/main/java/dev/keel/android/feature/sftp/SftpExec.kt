package dev.keel.android.feature.sftp

import dev.keel.core.ssh.ExecResult
import dev.keel.core.ssh.SshConnection

/** Run a one-off `exec` over [connection] with a six-hour timeout, streaming output to [onOutput]. */
internal suspend fun execOnConnection(
    connection: SshConnection,
    command: String,
    onOutput: ((stderr: Boolean, line: String) -> Unit)?,
): ExecResult = connection.exec(command, timeoutMs = 21_600_000L, onOutput = onOutput)
