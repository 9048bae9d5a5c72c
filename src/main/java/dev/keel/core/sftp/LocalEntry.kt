package dev.keel.core.sftp

/** A local filesystem directory entry. */
data class LocalEntry(
    val name: String,
    val path: String,
    val isDirectory: Boolean,
    val size: Long,
)
