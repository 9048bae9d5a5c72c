package dev.keel.android.feature.sftp

/**
 * A pending copy whose names already exist in the target directory, waiting for the user to choose
 * what to do about them.
 */
data class CopyAsk(
    val clip: FileClipboard.Clip,
    val dir: String,
    val viaClipboard: Boolean,
    /** The names that already exist at the target. */
    val clashes: List<String>,
)
