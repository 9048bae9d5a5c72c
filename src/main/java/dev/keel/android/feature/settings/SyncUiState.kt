package dev.keel.android.feature.settings

import dev.keel.core.model.SyncStatus

/**
 * State of the sync settings screen, including the WebDAV credentials being entered.
 */
data class SyncUiState(
    /** What the radios show; may differ from [configuredMethod] while editing. */
    val method: SyncMethod = SyncMethod.Off,
    /** The method that is currently configured. */
    val configuredMethod: SyncMethod = SyncMethod.Off,
    val folderUri: String? = null,
    val folderName: String? = null,
    val url: String = "",
    val username: String = "",
    val password: String = "",
    val hasPassphrase: Boolean = false,
    val status: SyncStatus? = null,
    val busy: Boolean = false,
    /** Inline validation text for the WebDAV URL field; null when it is acceptable. */
    val urlError: String? = null,
)
