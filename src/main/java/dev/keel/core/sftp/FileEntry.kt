/*
 * Describes one directory entry with its type, size, times and permission bits. For a symlink,
 * targetType records the kind of the link's target, so isDirectory also treats links to
 * directories as directories.
 */
package dev.keel.core.sftp

/**
 * modeString masks mode with 0x1FF, which keeps only the nine permission bits, so a mode of octal
 * 40755 yields "755". It formats mode even when modeKnown is false.
 */
data class FileEntry(
    val name: String,
    val path: String,
    val type: FileType,
    val size: Long,
    val mtime: Long,
    val mode: Int,
    val owner: Int? = null,
    val group: Int? = null,
    val linkTarget: String? = null,
    val targetType: FileType? = null,
    val ownerName: String? = null,
    val groupName: String? = null,
    /** False when the mode bits are not known */
    val modeKnown: Boolean = true,
) {
    /** True if this is a directory (or symlink to one) */
    val isDirectory: Boolean
        get() = type == FileType.DIR || (type == FileType.SYMLINK && targetType == FileType.DIR)

    /** POSIX mode as 3-digit octal string, e.g. "755" */
    val modeString: String get() = "%03o".format(mode and 0x1FF)
}
