package dev.keel.android.feature.sftp

// One row in a listing.
data class EntryUi(
    val name: String, val path: String, val kind: EntryKind,
    val size: Long, val mtime: Long, val mode: Int,
    val linkTarget: String? = null,
    // For a symlink: whether its target is a directory/file.
    val linkToDir: Boolean = false, val linkToFile: Boolean = false,
    // Owner/group: uid/gid as numbers, and the names where they could be resolved
    // (null → show the number).
    val uid: Int? = null, val gid: Int? = null,
    val owner: String? = null, val group: String? = null,
    // Whether `mode` holds the real permission bits; false when it is only an estimate.
    val modeKnown: Boolean = true,
    // The Compare diff mark for this row. Null = same / not in a compare.
    val mark: CompareMark? = null,
) {
    // Dir, or a symlink that points at one: a symlink-to-directory acts like the folder it
    // points at.
    val folderLike get() = kind == EntryKind.Dir || (kind == EntryKind.Link && linkToDir)
    // File, or a symlink that points at one.
    val fileLike get() = kind == EntryKind.File || (kind == EntryKind.Link && linkToFile)
}
