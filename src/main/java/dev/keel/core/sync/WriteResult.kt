package dev.keel.core.sync

/** Outcome of a [SyncProvider.write]. */
enum class WriteResult {
    /** The remote now holds our version. */
    OK,

    /** Someone else wrote in between. Fetch the latest, merge, and try again. */
    CONFLICT,
}
