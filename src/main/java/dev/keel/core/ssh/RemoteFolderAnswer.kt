package dev.keel.core.ssh

/**
 * What the lookup found, or why it found nothing.
 */
data class RemoteFolderAnswer(
    val path: String? = null,
    /** Why there is no path. */
    val reason: String? = null,
    /** Extra text to show with the path, see RemoteFolder.NOTES. */
    val note: String? = null,
)
