package dev.keel.android.feature.settings

/** The inputs for creating a shared vault. */
data class NewSharedVault(
    val name: String = "",
    val method: SyncMethod = SyncMethod.Folder,
    val folderUri: String? = null,
    val folderName: String? = null,
    val url: String = "",
    val username: String = "",
    val password: String = "",
    val memberKeys: Boolean = true,
    val passphrase: String = "",
    val urlError: String? = null,
)
