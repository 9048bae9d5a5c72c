package dev.keel.android.ui.components

/**
 * Set by editor screens so the shared conflict notice knows what to warn
 * about and where Reload lives.
 */
class EditedRecord(
    val noun: String,
    /** Null when there is no stored record to compare against. */
    val id: String?,
    val since: Long?,
    /** While set, no notice is shown. */
    val busy: Boolean,
    val reload: () -> Unit,
)
