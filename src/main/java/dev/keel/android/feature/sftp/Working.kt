package dev.keel.android.feature.sftp

/**
 * A foreground remote op in flight. [progress] is optional, and [canStop] tells whether it may
 * be stopped.
 */
data class Working(
    val text: String,
    val detail: String? = null,
    val progress: Float? = null,
    val canStop: Boolean = false,
)
