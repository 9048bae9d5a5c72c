package dev.keel.core.sftp

/** Progress snapshot of a single transfer. */
data class TransferProgress(
    val id: String,
    val name: String,
    val direction: TransferDirection,
    val state: TransferState,
    val bytes: Long = 0,
    val total: Long = -1,
    val files: Int = 0,
    val totalFiles: Int = 1,
    val rateBytesPerSec: Long = 0,
    val skipped: Int = 0,
    val message: String? = null,
)
