package dev.keel.core.ssh

/** Local PTY sizing + terminal identity for an interactive shell. */
data class ShellOptions(
    val term: String = "xterm-256color",
    val cols: Int = 80,
    val rows: Int = 24,
    val env: Map<String, String> = emptyMap(),
    val runStartupSnippet: Boolean = true,
)
