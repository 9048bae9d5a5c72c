package dev.keel.android.feature.sftp

/** One row of the tree view: a path and how deep it is. */
data class TreeLine(val path: String, val depth: Int)
