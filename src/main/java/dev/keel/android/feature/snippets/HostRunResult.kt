package dev.keel.android.feature.snippets

/** Result for one host on a Run: still going, or finished. */
data class HostRunResult(
    val hostId: String,
    val label: String,
    val running: Boolean,
    /** The exit status when the command finished, else null. */
    val exitCode: Int? = null,
    val output: String = "",
    val error: String? = null,
)
