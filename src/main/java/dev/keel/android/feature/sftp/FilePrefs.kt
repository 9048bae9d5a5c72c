package dev.keel.android.feature.sftp

/**
 * Storage keys and defaults for the file browser's settings.
 */
internal object FilePrefs {
    const val VIEW = "sftp.view"
    const val FOLDER_TREE = "sftp.folderTree"
    const val PICTURES = "sftp.gridPictures"
    const val GRID_SCALE = "sftp.gridScale"
    private const val TAP = "sftp.tap."

    fun view(stored: String?) = FileView.entries.firstOrNull { it.name == stored } ?: FileView.Details
    fun pictures(stored: String?) =
        GridPictures.entries.firstOrNull { it.name == stored } ?: GridPictures.NotOnMobileData

    fun tapKey(g: FileGroup): String = TAP + g.name

    fun isTapKey(key: String?): Boolean = key != null && key.startsWith(TAP)

    fun tap(g: FileGroup, stored: String?) =
        stored?.let { s -> TapAction.entries.firstOrNull { it.name == s } }
            ?.takeIf { it in tapChoices(g) }
            ?: TapAction.Menu

    /** Every group's tap action, with stored values looked up through [read]. */
    fun taps(read: (String) -> String?) =
        FileGroup.entries.associateWith { tap(it, read(tapKey(it))) }
}
