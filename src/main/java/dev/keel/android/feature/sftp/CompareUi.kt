package dev.keel.android.feature.sftp

/**
 * The result of comparing this directory with another one.
 */
data class CompareUi(
    /** The label of the other side. */
    val other: String,
    /** A short summary of the differences. */
    val summary: String,
    /** The names found only on the other side. */
    val onlyThere: List<String>,
)
