package dev.keel.android.ui

/**
 * What a window opens to.
 */
sealed interface WindowStart {
    /** A single session. */
    data class Session(val id: String) : WindowStart

    /** Browsing a folder of one host. */
    data class Files(val hostId: String, val path: String?) : WindowStart
}
