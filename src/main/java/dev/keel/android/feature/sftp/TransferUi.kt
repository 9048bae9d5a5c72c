package dev.keel.android.feature.sftp

/**
 * One transfer as the UI shows it. Pure view data: no engine type, no Android type.
 *
 * @property upload true for an upload, false for a download.
 * @property bytes bytes moved so far.
 * @property rate bytes per second.
 */
data class TransferUi(
    val id: String,
    val name: String,
    val upload: Boolean,
    val bytes: Long,
    val total: Long,
    val done: Boolean,
    val failed: String?,
    val cancelled: Boolean,
    val rate: Long,
)
