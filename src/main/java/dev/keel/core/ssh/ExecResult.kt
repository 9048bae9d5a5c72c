package dev.keel.core.ssh

/** A one-shot remote command's captured output and exit status. */
data class ExecResult(val stdout: String, val stderr: String, val exitCode: Int?)
